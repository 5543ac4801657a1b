/*
 * Robolectric tests of BrowserActivity. Each test writes the account and web-service settings into
 * the shared preferences file, starts the WebService stub and launches the activity with a urlDoc
 * extra. Because the activity's results arrive asynchronously, tests poll with Wait.until on a
 * preference, a view or a dialog before asserting. PostShadow takes the place of WebView.postUrl
 * so the posted login address and body can be read back. The rows the activity saved from the
 * dictionary are read through DatabaseHelper.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjDoc;
import it.norsatix.mobile.baron.classes.ObjFamily;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.WebService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserActivityTest.PostShadow.class)
public class BrowserActivityTest {
	static final String WS = "https://ws.spares-portal.example/SparesServiceSSL/Service.svc/";
	static final String LOGIN = "https://localhost/mobile/Login.aspx";

	@Implements(value = WebView.class)
	public static class PostShadow extends ShadowWebView {
		String url;
		byte[] data;

		@Implementation
		protected void postUrl(String u, byte[] d) {
			url = u;
			data = d;
		}
	}

	/**
	 * Same file name that the activity reads; mode 0 is the private mode.
	 */
	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BaronPrefsFile", 0);
	}

	/**
	 * commit() writes synchronously, so the settings exist before setup() runs onCreate, onStart
	 * and onResume. setClass keeps the extras the caller already put on the intent.
	 */
	BrowserActivity open(String ws, String user, String pwd, Intent extras) {
		WebService.start();
		prefs().edit().putString("CONFWSPARAMETER", ws).putString("CONFUsername", user).putString("CONFPassword", pwd).commit();
		Intent i = extras.setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
		return Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
	}

	/**
	 * The wait ends once the activity has written DICTIONARYDATE and it differs from the date
	 * seeded here. With date null, equals(null) is false, so any stored value ends the wait.
	 */
	BrowserActivity login(String date) {
		if (date != null) prefs().edit().putString("DICTIONARYDATE", date).commit();
		BrowserActivity a = open(WS, "mario", "baron2026", new Intent().putExtra("urlDoc", LOGIN));
		Wait.until(() -> prefs().getString("DICTIONARYDATE", null) != null && !prefs().getString("DICTIONARYDATE", "").equals(date));
		return a;
	}

	/**
	 * Returns the PostShadow, because the config installs it in place of the default WebView
	 * shadow.
	 */
	PostShadow web(BrowserActivity a) {
		return Shadow.extract(a.findViewById(R.id.mainBrowser));
	}

	/** The posted login form as the page reads it: one field, its value decoded. */
	String form(BrowserActivity a) {
		// A form-urlencoded body should hold only ASCII. A raw '&' would split the value into a
		// second field, so the assertion fails and prints the body. URLDecoder then turns %XX and
		// '+' back into the original characters.
		String body = new String(web(a).data, StandardCharsets.US_ASCII);
		assertFalse(body, body.contains("&"));
		return URLDecoder.decode(body, StandardCharsets.UTF_8);
	}

	/**
	 * Inserts one document per class and then lists families. selectAllFamily only returns classes
	 * that have documents, so this is how a test reads the descriptions the activity stored. Rows
	 * are ordered by description, then by id.
	 */
	ArrayList<ObjFamily> families(int... classes) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		for (int c : classes) db.InsertDocument(new ObjDoc(0, c, "d" + c, "doc", "", "", "", "f.pdf", "", 1, 0));
		return db.selectAllFamily();
	}

	@Test // Start with an account: URLs stored, name in footer, dictionary saved, login posted
	public void portal() {
		BrowserActivity a = login(null);
		assertEquals(LOGIN, prefs().getString("CONFURL", ""));
		// The stored service URL is not the WS value passed to open(), so the activity takes it
		// from its own service exchange.
		assertEquals("https://localhost/service/service.svc/", prefs().getString("CONFWSURL", ""));
		Wait.until(() -> "Mario Rossi".contentEquals(((TextView) a.findViewById(R.id.txt_F_Title)).getText()));
		// The dictionary date uses dd/MM/yyyy in the default locale, not the yyyy/MM/dd text used
		// for scan dates in the database.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), prefs().getString("DICTIONARYDATE", ""));
		assertEquals("Manuale d'uso e manutenzione", families(1).get(0).getFamDescr());
		assertEquals(LOGIN, web(a).url);
		// A single field, pam, holds user, password, QR code and a final 1, joined by '|'. With no
		// QRCODE extra, the third part is 0.
		assertEquals("pam=mario|baron2026|0|1", form(a));
	}

	@Test // the stored date is sent: only entries changed since then come
	public void dictionarySinceDate() {
		login("01/01/2024");
		// Class 1 has no description, so IFNULL gives "" and it sorts before class 3's text. That
		// makes index 0 class 1 and index 1 class 3.
		ArrayList<ObjFamily> f = families(1, 3);
		assertEquals("", f.get(0).getFamDescr());
		assertEquals("Catalogo ricambi", f.get(1).getFamDescr());
	}

	@Test // non-ASCII, & + % in the password reach the service and the form; QR code goes into the post
	public void specialPasswordAndQr() {
		// '&', '+' and '%' all have a meaning in URL encoding, and the Cyrillic and German letters
		// need multi-byte UTF-8. The form check shows the value comes through unchanged.
		String pwd = "Grüße&ß+é%-пароль";
		BrowserActivity a = open(WS, "anna", pwd, new Intent().putExtra("urlDoc", LOGIN).putExtra("QRCODE", "QR7"));
		Wait.until(() -> "Anna Weiß".contentEquals(((TextView) a.findViewById(R.id.txt_F_Title)).getText()));
		Wait.until(() -> prefs().getString("DICTIONARYDATE", null) != null);
		// The QRCODE extra takes the place of the 0 seen in portal's form.
		assertEquals("pam=anna|" + pwd + "|QR7|1", form(a));
	}

	@Test // a URL other than the login page is loaded with GET
	public void otherUrlGet() {
		String doc = "https://localhost/download.aspx?name=manuale.pdf";
		BrowserActivity a = open(WS, "mario", "baron2026", new Intent().putExtra("urlDoc", doc));
		Wait.until(() -> prefs().getString("DICTIONARYDATE", null) != null);
		// getLastLoadedUrl records loadUrl calls; the null url shows postUrl was never used.
		assertEquals(doc, web(a).getLastLoadedUrl());
		assertNull(web(a).url);
	}

	@Test // service error, unreachable service, no network: MSG_CONNECTION, OK closes
	public void connectionErrors() {
		// Three cases in turn: a service path that errors, port 1 where nothing answers, and null,
		// meaning the real WS with no active network. Shared.isNetworkAvailable returns false when
		// getActiveNetworkInfo is null.
		for (String ws : new String[] { "https://localhost/Service.svc", "https://localhost:1/", null }) {
			if (ws == null) {
				ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
				shadowOf(cm).setActiveNetworkInfo(null);
			}
			// getLatestAlertDialog keeps the previous iteration's dialog. Comparing against it
			// makes the wait see only the dialog raised by this activity.
			AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
			BrowserActivity a = open(ws == null ? WS : ws, "mario", "baron2026", new Intent().putExtra("urlDoc", LOGIN));
			Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.MSG_CONNECTION), shadowOf(d).getMessage().toString());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Wait.until(a::isFinishing);
		}
	}

	@Test // #APRIDOC: page opens the download screen; other pages do not
	public void documentLink() {
		BrowserActivity a = login(null);
		String url = "https://localhost/mobile/Doc.aspx#APRIDOC:manuale.pdf";
		// onPageFinished is called directly on the activity's WebViewClient. A page without
		// #APRIDOC starts nothing; the full URL, fragment included, is passed on as urlDoc.
		web(a).getWebViewClient().onPageFinished((WebView) a.findViewById(R.id.mainBrowser), "https://localhost/mobile/Home.aspx");
		assertNull(shadowOf(a).getNextStartedActivity());
		web(a).getWebViewClient().onPageFinished((WebView) a.findViewById(R.id.mainBrowser), url);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(DocumentDowloadActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(url, i.getStringExtra("urlDoc"));
	}

	@Test // footer: Doc, History open their lists, Home closes
	public void footer() {
		BrowserActivity a = login(null);
		// getNextStartedActivity consumes the intent, so each assertion sees only the intent of
		// its own click.
		a.findViewById(R.id.btn_F_Doc).performClick();
		assertEquals(DocumentListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btn_F_History).performClick();
		assertEquals(QRCodeListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btn_F_Home).performClick();
		assertTrue(a.isFinishing());
	}

	@Test // back key goes back in the WebView when it has history
	public void backKey() {
		BrowserActivity a = login(null);
		// Two history entries make canGoBack true. onKeyDown then returns true (consumed) and
		// calls goBack once instead of finishing.
		web(a).pushEntryToHistory("https://localhost/mobile/A.aspx");
		web(a).pushEntryToHistory("https://localhost/mobile/B.aspx");
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(a).getGoBackInvocations());
		assertFalse(a.isFinishing());
	}
}
