package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app opened again, as a new process on the data that a signed-in run left, plays a
 * download from its file with the network down. Each run is a Robolectric test of its own, run in
 * turn; the first leaves its app's data folder where the second puts it in place before its
 * application is created.
 */
public class AppOpenedAgainTest {
	private static final Path DATA = Paths.get("target", "signed-in-run");

	@Test
	public void aDownloadPlaysFromItsFileWithTheNetworkDownAfterTheAppIsOpenedAgain() {
		runs(SignedInRun.class, "setsAnAlbumOffline");
		runs(OpenedAgain.class, "aDownloadedTrackPlaysFromItsFileOffline");
	}

	private static void runs(Class<?> test, String method) {
		Result result = new JUnitCore().run(Request.method(test, method));
		if (!result.wasSuccessful()) {
			throw new AssertionError(result.getFailures().get(0).getTrace());
		}
		assertEquals(1, result.getRunCount());
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static class SignedInRun extends OfflineDownloadsTest {
		@Test
		public void setsAnAlbumOffline() throws Exception {
			downloadFirstLight();
			if (Files.exists(DATA)) {
				try (Stream<Path> paths = Files.walk(DATA)) {
					paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
			}
			copy(app.getDataDir().toPath(), DATA);
		}
	}

	@LazyApplication(LazyApplication.LazyLoad.ON)
	public static class OpenedAgain extends OfflineDownloadsTest {
		@Rule(order = -2)
		public final ExternalResource data = new ExternalResource() {
			@Override
			protected void before() throws IOException {
				copy(DATA, RuntimeEnvironment.getTempDirectory().createIfNotExists("com.supapass.android.player.creativetrade-dataDir"));
			}
		};

		/** Nothing is signed in or synced in this run: the last run's data says it all. */
		@Override
		public void signInAndSync() {
			app = (SupaPassPlayerApplication) RuntimeEnvironment.getApplication();
			MusicServiceHost.bindForMediaBrowser();
		}

		@Test
		public void aDownloadedTrackPlaysFromItsFileOffline() {
			server.server().stop();
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

			openAlbum("First Light", "Morning");

			playsFromItsFile("Morning");
		}
	}
}
