/*
 * Tests the history of scanned codes: codes appear under the date they were stored; a tap opens
 * the browser with the code and CONFURL; in modify mode a tap asks to delete, where NO keeps the
 * code and OK deletes it and restarts the screen. A separate test checks that the back and home
 * keys finish the activity. tap runs the looper before the tap, so rows are laid out, and after
 * it, so posted work is done.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QRCodeListActivityTest {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(ExpandableListView l, int pos) {
		idle();
		// The position is also passed as the row id.
		l.performItemClick(l.getChildAt(pos), pos, pos);
		idle();
	}

	@Test // codes under their date; tap opens the code; Modify + tap asks to delete: NO keeps, OK deletes and reloads
	public void history() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.InsertQR("A", "QUI");
		db.InsertQR("B", "QUI");
		// Both codes were stored on the same day, so one date group holds them.
		String day = db.selectAllCode().get(0);
		QRCodeListActivity a = Robolectric.buildActivity(QRCodeListActivity.class).setup().get();
		// CONFURL is stored after the activity is built; the browser intent still carries it, so
		// it is read at tap time.
		a.getSharedPreferences("BaronPrefsFile", 0).edit().putString("CONFURL", "https://localhost/p").commit();
		ExpandableListView l = a.findViewById(R.id.ExpandableListView01);
		l.expandGroup(0);
		idle();
		assertEquals(day, ((TextView) l.getChildAt(0)).getText().toString());
		// Three rows: the date group at 0 and its two codes.
		assertEquals(3, l.getChildCount());
		tap(l, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("https://localhost/p", i.getStringExtra("urlDoc"));
		// Position 1 holds B, the code stored last.
		assertEquals("B", i.getStringExtra("QRCODE"));
		// Next turns on modify mode, so the following tap asks to delete.
		a.findViewById(R.id.bnt_H_Next).performClick();
		tap(l, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.MSG_DELETE_QR, "B"), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, db.selectAllQRbyData(day).size());
		// NO keeps the code and leaves the screen open, still in modify mode.
		assertFalse(a.isFinishing());
		tap(l, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("A", db.selectAllQRbyData(day).get(0).getCode());
		assertEquals(1, db.selectAllQRbyData(day).size());
		assertTrue(a.isFinishing());
		// After deleting, the activity finishes and starts itself again to reload the list.
		assertEquals(QRCodeListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test // back and home keys close the screen
	public void keys() {
		// The home key is handled too, not only back.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME }) {
			QRCodeListActivity a = Robolectric.buildActivity(QRCodeListActivity.class).setup().get();
			a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			assertTrue(a.isFinishing());
		}
	}
}
