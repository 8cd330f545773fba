package com.supapass.android.player.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.supapass.android.player.creativetrade.R;

import unnamed.SubscribeFragment;
import unnamed.SupaPassBaseActivity;

/**
 * The subscribe screen: hosts a SubscribeFragment, which takes its arguments from the extra
 * BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE of this activity's intent.
 */
public class SubscribeActivity extends SupaPassBaseActivity {

    public SubscribeActivity() {
        rootLayoutId = R.layout.activity_subscribe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the retained fragment is restored by the fragment manager
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.in_app_products_activity_fragment_placeholder, new SubscribeFragment())
                    .commit();
        }
    }

    @Override
    public void applyActionBar(ActionBar actionBar) {
        final Bundle args = getIntent().getBundleExtra("BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE");
        if (args != null) {
            actionBar.setTitle(args.getString("ARG_ARTIST_NAME"));
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
