/*
 * Tests MainActivity's startup against the local HTTPS service started by stub.WebService. At
 * first run the service URLs are stored, and a privacy dialog loads either the remote privacy page
 * or the asset copy when offline or when the configuration request fails. Agreeing stores
 * acceptance and the version and then requests permissions; disagreeing finishes and exits the
 * process. A stored version lower than the current one asks again. start waits for the startup's
 * background tasks before any assertion.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;
import android.webkit.WebView;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainStartupTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("BaronPrefsFile", 0);

	MainActivity start() {
		stub.WebService.start();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each pass queues a marker on AsyncTask's serial executor, which runs only after the
		// tasks queued before it; Wait.until runs the main looper meanwhile so their posted
		// results are handled. The second pass covers tasks started by those results.
		for (int i = 0; i < 2; i++) {
			AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			Wait.until(done::get);
			idle();
		}
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String page(AlertDialog d) {
		return shadowOf((WebView) d.findViewById(R.id.wv)).getLastLoadedUrl();
	}

	@Test
	public void firstRunStoresUrlsAndAgreeAsksPermissions() {
		MainActivity a = start();
		assertEquals("https://localhost/", prefs.getString("WSURL", null));
		assertEquals("https://localhost/mobile/Login.aspx", prefs.getString("CONFURL", null));
		assertEquals("https://localhost/service/service.svc/", prefs.getString("CONFWSURL", null));
		assertEquals("https://localhost/download.aspx?name=", prefs.getString("CONFDWNURL", null));
		// The dialog shows the English privacy page under the stored WSURL.
		assertEquals("https://localhost/privacy/0232_098IL0R/privacy_en.htm", page(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getBoolean("PRIVACY_ACCEPTED", false));
		// With the service reachable, version 2 is stored; the failed-configuration test stores 1
		// instead.
		assertEquals(2, prefs.getInt("PRIVACY_VERSION", 0));
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		// The permission request carries the activity's own request code and includes the camera.
		assertEquals(MainActivity.PERMISSION_REQUEST_CODE, r.requestCode);
		assertTrue(Arrays.asList(r.requestedPermissions).contains(Manifest.permission.CAMERA));
	}

	@Test // network up but the configuration request fails: the privacy dialog shows the asset page
	public void failedConfigAsksWithAssetPage() throws Exception {
		SSLContext untrusted = SSLContext.getInstance("TLS");
		untrusted.init(null, new TrustManager[0], null); // no trust manager: every certificate is refused
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default factory is shared by the whole process, so it is restored in finally for
		// later tests.
		HttpsURLConnection.setDefaultSSLSocketFactory(untrusted.getSocketFactory());
		try {
			start();
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
		}
		// The configuration request failed, so no URL was stored.
		assertNull(prefs.getString("CONFURL", null));
		assertEquals("file:///android_asset/privacy/privacy_en.htm", page(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, prefs.getInt("PRIVACY_VERSION", 0));
	}

	/**
	 * Kept out of Robolectric's instrumentation so the JVM uses it as a plain security manager.
	 */
	@DoNotInstrument
	static class NoExit extends SecurityManager {
		/**
		 * Every other check is allowed, so only exit is blocked.
		 */
		public void checkPermission(Permission p) {
		}

		public void checkExit(int status) {
			// System.exit becomes an exception that carries the status, so the test can read it
			// and keep running.
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void offlineAssetPageAndDisagreeEndsApp() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("file:///android_asset/privacy/privacy_en.htm", page(dialog()));
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			// Reached only if disagreeing did not call System.exit.
			fail("no exit");
		} catch (SecurityException e) {
			// Disagreeing exits with status 101.
			assertEquals("exit 101", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void newerVersionAsksAgainSameDoesNot() {
		prefs.edit().putBoolean("PRIVACY_ACCEPTED", true).putInt("PRIVACY_VERSION", 2).commit();
		start();
		// An accepted privacy version equal to the current one shows no dialog.
		assertNull(dialog());
		prefs.edit().putInt("PRIVACY_VERSION", 1).commit();
		MainActivity a = start();
		AlertDialog update = dialog();
		// A lower stored version shows the update message first; OK then opens a new dialog with
		// the remote privacy page.
		assertEquals(a.getString(R.string.PRIVACY_UPDATE), shadowOf(update).getMessage().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotSame(update, dialog());
		assertEquals("https://localhost/privacy/0232_098IL0R/privacy_en.htm", page(dialog()));
	}
}
