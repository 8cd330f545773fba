package com.supapass.android.player;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void res() { assertEquals("SupaPass", RuntimeEnvironment.getApplication().getString(com.supapass.android.player.creativetrade.R.string.app_name)); }
}
