/*
 * Tests MainActivity's menu: label sizes and widths, where each button leads, and the checks made
 * before the login browser or a QR scan opens. main builds the activity with no active network and
 * then restores the saved network, so only the button handlers see a connection. click returns the
 * intent of the activity a tap started, or null when the tap only showed a message, which
 * assertMessage then reads from the latest alert dialog. ok presses the dialog's positive button
 * and returns what it started.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.*;
import android.os.Looper;
import android.widget.TextView;
import it.norsatix.mobile.baron.classes.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics measures text with real fonts, which the label width check needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Saved at construction so tests can go back online after simulating no network.
	 */
	NetworkInfo net = cm.getActiveNetworkInfo();
	SharedPreferences prefs = app.getSharedPreferences("BaronPrefsFile", 0);

	MainActivity main() {
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(cm).setActiveNetworkInfo(net);
		return a;
	}

	Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so every click reads only what it
		// started.
		return shadowOf(a).getNextStartedActivity();
	}

	void assertMessage(Activity a, int id) {
		assertEquals(a.getString(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	Intent ok(Activity a) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button handler may post work, so the looper is run before reading the started
		// intent.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void menuLabelsAndButtons() {
		MainActivity a = main();
		// The five labels share one row: on a 480 px display each may be at most (480 - 12) / 5 =
		// 93 px wide.
		int w = (a.getWindowManager().getDefaultDisplay().getWidth() - 12) / 5;
		float size = ((TextView) a.findViewById(R.id.LBL_Start)).getTextSize();
		for (int id : new int[] { R.id.LBL_Start, R.id.LBL_QR, R.id.LBL_Doc, R.id.LBL_Pref, R.id.LBL_Exit }) {
			TextView l = a.findViewById(id);
			String t = l.getText().toString();
			Rect r = new Rect();
			l.getPaint().getTextBounds(t, 0, t.length(), r);
			assertEquals(size, l.getTextSize(), 0);
			// The label text is the failure message, so an overflowing label names itself.
			assertTrue(t, r.width() <= w);
		}
		assertEquals(DocumentListActivity.class.getName(), click(a, R.id.IB_Doc).getComponent().getClassName());
		assertEquals(PreferencesActivity.class.getName(), click(a, R.id.IB_Pref).getComponent().getClassName());
		assertEquals(InfoActivity.class.getName(), click(a, R.id.IB_Info).getComponent().getClassName());
		assertEquals(CameraActivity.class.getName(), click(a, R.id.IB_QR).getComponent().getClassName());
		click(a, R.id.IB_Exit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void startNeedsAccountAndNetwork() {
		MainActivity a = main();
		prefs.edit().putString("CONFUsername", "mario").putString("CONFURL", "https://localhost/mobile/Login.aspx").commit();
		// A username without a password starts nothing and asks for account data.
		assertNull(click(a, R.id.IB_Start));
		assertMessage(a, R.string.MSG_ACCOUNT);
		prefs.edit().putString("CONFPassword", "baron2026").commit();
		// Once the password is stored, Start opens the browser at CONFURL.
		Intent i = click(a, R.id.IB_Start);
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("https://localhost/mobile/Login.aspx", i.getStringExtra("urlDoc"));
		shadowOf(cm).setActiveNetworkInfo(null);
		// Without a network, the connection message is shown instead.
		assertNull(click(a, R.id.IB_Start));
		assertMessage(a, R.string.MSG_CONNECTION);
	}

	@Test
	public void externalScanner() {
		// The scanner preference is stored before the activity is built, so the external scanner
		// is used from creation on.
		prefs.edit().putBoolean("CONFScanner", true).putString("CONFURL", "https://localhost/mobile/Login.aspx").commit();
		MainActivity a = main();
		// No app handles the scan action yet, so a message offers the store, and OK opens a market
		// URI.
		assertNull(click(a, R.id.IB_QR));
		assertMessage(a, R.string.MSG_APPNOTFOUND);
		Intent store = ok(a);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		// Registering a resolver entry for the scan action makes the package manager report a
		// handler.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, new ResolveInfo());
		scan = click(a, R.id.IB_QR);
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("QR_CODE"));
		// A cancelled scan stores no code.
		shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
		DatabaseHelper db = new DatabaseHelper(app);
		assertTrue(db.selectAllCode().isEmpty());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MX-42"));
		// A successful scan stores the code under a date; the first date from selectAllCode leads
		// to it.
		assertEquals("MX-42", db.selectAllQRbyData(db.selectAllCode().get(0)).get(0).getCode());
		assertEquals(a.getString(R.string.MSG_MODEL, "MX-42"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the model message opens the browser with the scanned code and CONFURL.
		Intent b = ok(a);
		assertEquals(BrowserActivity.class.getName(), b.getComponent().getClassName());
		assertEquals("MX-42", b.getStringExtra("QRCODE"));
		assertEquals("https://localhost/mobile/Login.aspx", b.getStringExtra("urlDoc"));
		shadowOf(cm).setActiveNetworkInfo(null);
		// Connectivity is checked before scanning, so the offline tap only shows the message.
		assertNull(click(a, R.id.IB_QR));
		assertMessage(a, R.string.MSG_CONNECTION);
	}
}
