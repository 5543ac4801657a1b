/*
 * Starts the local HTTPS service, builds MainActivity and prints each menu label with its text
 * size, then runs the main looper until a dialog appears and prints its title and both button
 * labels. Nothing is asserted, so it fails only if setup throws or no dialog shows before
 * Wait.until gives up.
 */
package it.norsatix.mobile.baron;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.WebService;

/**
 * The app's start: MainActivity created as Android would, against the web service stand-in;
 * prints what the screen then shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		WebService.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + main.getString(R.string.app_name) + ": main menu");
		for (int id : new int[] { R.id.LBL_Start, R.id.LBL_QR, R.id.LBL_Doc, R.id.LBL_Pref, R.id.LBL_Exit }) {
			TextView label = main.findViewById(id);
			System.out.println("[" + label.getText() + "] text size " + label.getTextSize() + " px");
		}
		// The dialog follows the startup requests made on worker threads, so the looper is run
		// until one exists.
		Wait.until(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle()
				+ " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
	}
}
