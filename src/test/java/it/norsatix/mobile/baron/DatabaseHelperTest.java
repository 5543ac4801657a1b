/*
 * Robolectric tests of DatabaseHelper. Each test builds rows through the public methods (and one
 * raw insert) and checks the grouped and ordered queries. The count assertions rely on every test
 * starting from empty tables.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;

import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjDoc;
import it.norsatix.mobile.baron.classes.ObjFamily;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

	private ObjDoc doc(int cls, String id) {
		return new ObjDoc(0, cls, id, "d" + id, "M", "X", "1", id + ".pdf", "p", 10, 0);
	}

	@Test // a dictionary entry replaces its class's description; a class without one is listed with ""
	public void families() throws Exception {
		// The second save replaces class 1's "Old" through CONFLICT_REPLACE on the IdClassDoc
		// primary key.
		db.DictionarySave(new JSONArray("[{\"IdClassDoc\":1,\"DescClassDoc\":\"Old\"},{\"IdClassDoc\":3,\"DescClassDoc\":\"Z\"}]"));
		db.DictionarySave(new JSONArray("[{\"IdClassDoc\":1,\"DescClassDoc\":\"New\"}]"));
		db.InsertDocument(doc(1, "a"));
		db.InsertDocument(doc(1, "b"));
		db.InsertDocument(doc(2, "c"));
		// Class 3 has a description but no documents, so it is not listed. Class 2 has documents
		// but no description, and its "" sorts before "New", which puts it first.
		List<ObjFamily> f = db.selectAllFamily();
		assertEquals(2, f.size());
		assertEquals(2, f.get(0).getFamId());
		assertEquals("", f.get(0).getFamDescr());
		assertEquals("New", f.get(1).getFamDescr());
		assertEquals(2, f.get(1).getChildrenCount());
	}

	@Test // codes grouped by scan date, newest first
	public void codesByDate() {
		// A raw insert, because InsertQR always stamps today's date. "2020/01/31" sorts below
		// today's date text, so it comes second in DESC order; Luogo stays null.
		db.getWritableDatabase().execSQL("INSERT INTO QRCODE (Code, Data) VALUES (?, ?)", new Object[] { "OLD", "2020/01/31" });
		db.InsertQR("A", "QUI");
		db.InsertQR("B", "QUI");
		assertEquals(2, db.CountFamilyQR());
		List<String> days = db.selectAllCode();
		assertEquals("2020/01/31", days.get(1));
		// B was inserted after A, gets the higher ID and comes first.
		assertEquals("B", db.selectAllQRbyData(days.get(0)).get(0).getCode());
		assertEquals(2, db.selectAllQRbyData(days.get(0)).size());
	}

	@Test // deleting a code or a document removes only that one
	public void deletion() {
		db.InsertQR("A", "QUI");
		db.InsertQR("B", "QUI");
		String day = db.selectAllCode().get(0);
		db.DeleteQR(db.selectAllQRbyData(day).get(0).getId());
		assertEquals("A", db.selectAllQRbyData(day).get(0).getCode());
		assertEquals(1, db.selectAllQRbyData(day).size());
		db.InsertDocument(doc(1, "a"));
		db.InsertDocument(doc(1, "b"));
		assertFalse(db.ExistDoc("z"));
		// Documents are ordered by DescDoc, and "da" precedes "db", so index 0 is document a.
		db.DeleteDocument(db.selectAllDocumetbyFam(1).get(0).getID());
		assertFalse(db.ExistDoc("a"));
		assertTrue(db.ExistDoc(doc(1, "b")));
	}
}
