/*
 * Checks that InfoActivity, with WSURL stored and Italian settings, loads a credits page into its
 * WebView that holds the version line built from the package's versionName, the current year, the
 * rights text and a link to the Italian privacy page under WSURL, and that Back closes the screen.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	@Test
	@Config(qualifiers = "it")
	public void creditsPageInItalian() throws Exception {
		Locale old = Locale.getDefault();
		// The qualifier chooses Italian resources, while the JVM default locale is set separately
		// for code that reads it; the finally block restores it for later tests.
		Locale.setDefault(Locale.ITALIAN);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// commit writes synchronously, so the URL is stored before the activity is built.
			app.getSharedPreferences("BaronPrefsFile", 0).edit().putString("WSURL", "https://localhost/").commit();
			InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
			String html = shadowOf((WebView) a.findViewById(R.id.infoBrowser)).getLastLoadDataWithBaseURL().data;
			String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			assertTrue(html, html.contains(a.getString(R.string.CREDIT_VERSIONE, version)));
			assertTrue(html.contains("" + Calendar.getInstance().get(Calendar.YEAR)));
			assertTrue(html.contains(a.getString(R.string.CREDITS_DIRITTI)));
			assertTrue(html.contains("href=\"https://localhost/privacy/0232_098IL0R/privacy_it.htm\""));
			a.findViewById(R.id.bnt_H_Back).performClick();
			assertTrue(a.isFinishing());
		} finally {
			Locale.setDefault(old);
		}
	}
}
