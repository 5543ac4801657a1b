/*
 * Exercises the document list screen: each test seeds the database with document records and, when
 * asked, creates their PDF files in the Baron folder of external storage, then opens the activity
 * with two document classes saved in the dictionary. The doc calls must come before open, so the
 * records exist when the activity is built. The positions passed to text and tap are flat
 * positions in the expandable list, where group rows and the children of expanded groups are
 * counted together, so they shift with each expanded group. A cache reset before each test lets
 * content URIs use the current test's storage root.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ExpandableListView;
import android.widget.TextView;
import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjDoc;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentListTest {
	final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	final File dir = new File(Environment.getExternalStorageDirectory(), "Baron");
	DocumentListActivity a;
	ExpandableListView list;

	/**
	 * Stores a record whose file name is id + ".pdf"; with file false the record has no file on
	 * disk, which is how the missing-file branch is reached.
	 */
	void doc(int cls, String id, String desc, String serial, boolean file) throws Exception {
		db.InsertDocument(new ObjDoc(0, cls, id, desc, serial, "M", "pdf", id + ".pdf", id + ".pdf", 1, 0));
		// createNewFile throws IOException if the parent folder is missing, so the folder is
		// created first.
		dir.mkdirs();
		if (file) new File(dir, id + ".pdf").createNewFile();
	}

	void open() throws Exception {
		// Class ids 1 and 2 get descriptions here; the group rows show these descriptions, not the
		// ids.
		db.DictionarySave(new JSONArray("[{IdClassDoc:1,DescClassDoc:'Schemi elettrici'},{IdClassDoc:2,DescClassDoc:'Catalogo ricambi'}]"));
		a = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
		list = a.findViewById(R.id.ExpandableListView01);
		list.expandGroup(0);
		// Runs the queued main-looper work so the expanded group's child rows are laid out before
		// they are read.
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getChildAt indexes the rows that are laid out, so pos must point to a visible row.
	 */
	String text(int pos, int id) {
		return ((TextView) list.getChildAt(pos).findViewById(id)).getText().toString();
	}

	void tap(int pos) {
		// Passes the row's own id, as a real tap would, so the activity's click handler gets
		// consistent arguments.
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
	}

	// FileProvider caches the previous test's storage root
	@Before
	public void resetProvider() throws Exception {
		// The field is private, so setAccessible is needed, and get takes null because the field
		// is static.
		Field f = FileProvider.class.getDeclaredField("sCache");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	// groups by class description, children with serial; tap views, a missing file drops its record
	@Test
	public void list() throws Exception {
		doc(1, "D1", "Schema A", "SN 12", true);
		doc(1, "D2", "Schema B", "7", false);
		// An empty serial and a class with a single document give a second, shorter group.
		doc(2, "D3", "Ricambi", "", true);
		open();
		assertEquals("Catalogo ricambi", text(0, R.id.TextViewGroup));
		// Groups are sorted by description: class 2 comes first at 0, its one child takes 1, so
		// class 1's row is at 2.
		assertEquals("Schemi elettrici", text(2, R.id.TextViewGroup));
		list.expandGroup(1);
		idle();
		// Once group 1 is expanded its children sit at 3 and 4, and a non-empty serial is shown
		// after the description in parentheses.
		assertEquals("Schema A (SN 12)", text(3, R.id.TextViewChild01));
		// Only the description is compared; trim ignores any padding around it.
		assertEquals("Schema B", text(4, R.id.TextViewChild01).trim());
		tap(3);
		Intent i = shadowOf(a).getNextStartedActivity();
		// A row whose file exists starts a viewer intent with a FileProvider URI and the PDF MIME
		// type.
		assertEquals("content://it.norsatix.mobile.baron.provider/baron/D1.pdf", i.getDataString());
		assertEquals("application/pdf", i.getType());
		tap(4);
		// D2 has no file, so tapping it deletes its record, then the activity finishes and
		// restarts itself to reload.
		assertFalse(db.ExistDoc("D2"));
		assertTrue(a.isFinishing());
		assertEquals(DocumentListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// Modify: NO keeps, Modify again views, OK deletes file and record
	@Test
	public void modify() throws Exception {
		doc(1, "D1", "Alpha", "", true);
		doc(1, "D2", "Beta", "", true);
		open();
		// The Next button toggles modify mode; in modify mode a tap asks to delete instead of
		// opening the file.
		a.findViewById(R.id.bnt_H_Next).performClick();
		idle();
		// Position 1 is the first child of the expanded group, D1.
		tap(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete D1.pdf?", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(db.ExistDoc("D1"));
		// Pressing Next again turns modify mode off, so the next tap opens the file.
		a.findViewById(R.id.bnt_H_Next).performClick();
		idle();
		tap(1);
		assertEquals("content://it.norsatix.mobile.baron.provider/baron/D1.pdf", shadowOf(a).getNextStartedActivity().getDataString());
		// Viewing created no new dialog, so the latest one is still the earlier dialog.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		a.findViewById(R.id.bnt_H_Next).performClick();
		idle();
		tap(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(dir, "D1.pdf").exists());
		assertFalse(db.ExistDoc("D1"));
		// Only the tapped document is removed; the other keeps its record and file.
		assertTrue(db.ExistDoc("D2") && new File(dir, "D2.pdf").exists());
		assertTrue(a.isFinishing());
		assertEquals(DocumentListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
