/*
 * Robolectric tests of DocumentDowloadActivity. Its URL's #APRIDOC fragment carries the document's
 * fields separated by '/'. The activity downloads from CONFDWNURL into a fixed temp file on
 * external storage, opens it in a PDF viewer through FileProvider, and on Save copies it into the
 * Baron folder and records it in DatabaseHelper. Tests drive the permission, the progress dialog,
 * the buttons and the back key.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjDoc;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadTest {
	/**
	 * The percent-encoded fields after APRIDOC: map, per saveAndOpen, to the file name D42.pdf,
	 * class 2, description "Schema X", serial "SN 12" and model "M1". 591 is the byte length the
	 * download tests expect.
	 */
	static final String URL = "https://localhost/mobile/Page.aspx#APRIDOC:D42/2/Schema%20X/SN%2012/M1/pdf/591/manuale.pdf";
	/**
	 * FileProvider URIs. Per the assertions, baron_temp maps to Baron/Temp and baron to the Baron
	 * folder.
	 */
	static final String CP = "content://it.norsatix.mobile.baron.provider/";
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * A single fixed name, so each download overwrites the previous one.
	 */
	final File tmp = new File(Environment.getExternalStorageDirectory(), "Baron/Temp/documentoesterno.pdf");

	// FileProvider caches the previous test's storage root
	@Before
	public void resetProvider() throws Exception {
		// Clears the static cache so each test resolves paths against its own storage directory.
		Field f = FileProvider.class.getDeclaredField("sCache");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	DocumentDowloadActivity build(String url) {
		return Robolectric.buildActivity(DocumentDowloadActivity.class, new Intent().putExtra("urlDoc", url)).setup().get();
	}

	DocumentDowloadActivity load() {
		return load(URL);
	}

	/**
	 * Granting the write permission before building avoids the permission request. The first shown
	 * dialog is the progress dialog, and it closing marks the end of the download.
	 */
	DocumentDowloadActivity load(String url) {
		stub.WebService.start();
		app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		RuntimeEnvironment.getApplication().getSharedPreferences("BaronPrefsFile", 0).edit().putString("CONFDWNURL", "https://localhost/download.aspx?name=").commit();
		DocumentDowloadActivity a = build(url);
		ProgressDialog p = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Downloading...", shadowOf(p).getMessage());
		Wait.until(() -> !p.isShowing());
		return a;
	}

	// download fetched into Temp and shown in the PDF viewer
	@Test
	public void download() {
		DocumentDowloadActivity a = load();
		assertEquals(591, tmp.length());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/pdf", i.getType());
		assertEquals(CP + "baron_temp/documentoesterno.pdf", i.getDataString());
		// The viewer gets exactly the read grant flag and no other flags.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags());
	}

	// no PDF viewer: error dialog offers the store
	@Test
	public void noViewer() {
		// Makes startActivity fail when nothing resolves the intent, so the viewer launch fails
		// and MSG_APPNOTFOUND appears. It is switched off again so the store intent with the
		// market: URI is recorded.
		app.checkActivities(true);
		DocumentDowloadActivity a = load();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.MSG_APPNOTFOUND), shadowOf(d).getMessage());
		app.checkActivities(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.adobe.reader", shadowOf(a).getNextStartedActivity().getDataString());
	}

	// save copies and records once; open views the saved copy
	@Test
	public void saveAndOpen() {
		DocumentDowloadActivity a = load();
		// Consumes the viewer intent from the download, so the later read sees the Open intent.
		shadowOf(a).getNextStartedActivity();
		a.findViewById(R.id.btnSave_Doc).performClick();
		assertEquals(a.getString(R.string.MSG_SAVED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A second Save still leaves one row, and the temp file was moved into Baron/D42.pdf.
		a.findViewById(R.id.btnSave_Doc).performClick();
		assertFalse(tmp.exists());
		assertEquals(591, new File(Environment.getExternalStorageDirectory(), "Baron/D42.pdf").length());
		List<ObjDoc> docs = new DatabaseHelper(a).selectAllDocumetbyFam(2);
		assertEquals(1, docs.size());
		assertEquals("Schema X|SN 12|M1|D42.pdf", docs.get(0).getDescDoc() + "|" + docs.get(0).getMatricola() + "|" + docs.get(0).getModello() + "|" + docs.get(0).getFilename());
		a.findViewById(R.id.btnOpen_Doc).performClick();
		assertEquals(CP + "baron/D42.pdf", shadowOf(a).getNextStartedActivity().getDataString());
	}

	// a failed download is not saved: Save says the document is missing and records nothing
	@Test
	public void failedDownloadNotSaved() {
		// The missing name makes the download fail, so no temp file exists.
		DocumentDowloadActivity a = load(URL.replace("manuale.pdf", "missing.pdf"));
		assertFalse(tmp.exists());
		a.findViewById(R.id.btnSave_Doc).performClick();
		assertEquals(a.getString(R.string.MSG_DOCNOTFOUND), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, new DatabaseHelper(a).selectAllDocumetbyFam(2).size());
	}

	// back button and key delete the temporary file and close
	@Test
	public void back() throws Exception {
		// k = 0 uses the header Back button, k = 1 the system back.
		for (int k = 0; k < 2; k++) {
			DocumentDowloadActivity a = build(URL);
			// build() grants no permission and so downloads nothing; the temp file is created by
			// hand.
			tmp.getParentFile().mkdirs();
			assertTrue(tmp.createNewFile());
			if (k == 0) a.findViewById(R.id.bnt_H_Back).performClick(); else a.onBackPressed();
			assertFalse(tmp.exists());
			assertTrue(a.isFinishing());
		}
	}

	// refused permission closes without downloading
	@Test
	public void refused() {
		DocumentDowloadActivity a = build(URL);
		a.onRequestPermissionsResult(DocumentDowloadActivity.PERMISSION_REQUEST_CODE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(a.isFinishing());
		// Refusal shows no dialog at all, neither progress nor error.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
