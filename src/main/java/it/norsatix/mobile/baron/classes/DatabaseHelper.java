package it.norsatix.mobile.baron.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's database: the scanned codes, the document-class dictionary sent by the web
 * service and the saved documents.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "baron.db";
	/**
	 * Raising this runs onUpgrade, which throws away every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String T_QR = "QRCODE";
	private static final String T_DICT = "DIZIONARIO";
	private static final String T_DOC = "DOCUMENTI";

	/**
	 * Scan dates are yyyy/MM/dd text, so sorting the text sorts the dates.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT ids only grow and are not reused after a delete, so ID order is scan
		// order.
		db.execSQL("CREATE TABLE " + T_QR + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, Code TEXT, Data TEXT, Luogo TEXT)");
		// IdClassDoc is the key, so a later entry for a class replaces the earlier one under
		// CONFLICT_REPLACE.
		db.execSQL("CREATE TABLE " + T_DICT + " (IdClassDoc INTEGER PRIMARY KEY, DescClassDoc TEXT)");
		db.execSQL("CREATE TABLE " + T_DOC + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, IdClassDoc INTEGER, IdDoc TEXT, DescDoc TEXT, Matricola TEXT, Modello TEXT, IdTypeDoc TEXT, Filename TEXT, UrlParam TEXT, Dimensione INTEGER)");
	}

	/**
	 * No migration: all codes, dictionary entries and saved documents are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + T_QR);
		db.execSQL("DROP TABLE IF EXISTS " + T_DICT);
		db.execSQL("DROP TABLE IF EXISTS " + T_DOC);
		onCreate(db);
	}

	// QR CODE ////////////////////////////////////////////////////////////////////////////

	/**
	 * Keeps the code with today's date and the place it was scanned.
	 */
	public void InsertQR(String code, String place) {
		ContentValues values = new ContentValues();
		values.put("Code", code);
		// Locale.US keeps the digits ASCII on any device so the text sort holds; the day is in the
		// device's time zone.
		values.put("Data", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
		values.put("Luogo", place);
		getWritableDatabase().insert(T_QR, null, values);
	}

	/**
	 * The number of distinct scan dates.
	 */
	public int CountFamilyQR() {
		// One per day group in the history list.
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(DISTINCT Data) FROM " + T_QR, null);
	}

	/**
	 * The scan dates, newest first.
	 */
	public ArrayList<String> selectAllCode() {
		ArrayList<String> dates = new ArrayList<String>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT Data FROM " + T_QR + " ORDER BY Data DESC", null)) {
			while (c.moveToNext()) {
				dates.add(c.getString(0));
			}
		}
		return dates;
	}

	/**
	 * The codes scanned on that date, newest first.
	 */
	public ArrayList<ObjCode> selectAllQRbyData(String data) {
		ArrayList<ObjCode> codes = new ArrayList<ObjCode>();
		// Highest ID first, that is the latest scan of the day.
		try (Cursor c = getReadableDatabase().query(T_QR, new String[] { "ID", "Code", "Data" }, "Data = ?", new String[] { data }, null, null, "ID DESC")) {
			while (c.moveToNext()) {
				// childrenCount starts at 0; the list sets its edit marker later.
				codes.add(new ObjCode(c.getInt(0), c.getString(1), c.getString(2), 0));
			}
		}
		return codes;
	}

	public void DeleteQR(int id) {
		getWritableDatabase().delete(T_QR, "ID = ?", new String[] { String.valueOf(id) });
	}

	// DICTIONARY /////////////////////////////////////////////////////////////////////////

	/**
	 * Keeps the class descriptions ({"IdClassDoc": n, "DescClassDoc": "..."} objects); an entry
	 * replaces the one already kept for its class. All or nothing.
	 */
	public void DictionarySave(JSONArray dictionary) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < dictionary.length(); i++) {
				// getJSONObject, getInt or getString throws on a missing or mistyped field before
				// setTransactionSuccessful, so endTransaction rolls back every entry of this call.
				JSONObject item = dictionary.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("IdClassDoc", item.getInt("IdClassDoc"));
				values.put("DescClassDoc", item.getString("DescClassDoc"));
				db.insertWithOnConflict(T_DICT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// DOCUMENTS //////////////////////////////////////////////////////////////////////////

	/**
	 * Saves the document; its ID is given by the database.
	 */
	public void InsertDocument(ObjDoc doc) {
		ContentValues values = new ContentValues();
		values.put("IdClassDoc", doc.getIdClassDoc());
		values.put("IdDoc", doc.getIdDoc());
		values.put("DescDoc", doc.getDescDoc());
		values.put("Matricola", doc.getMatricola());
		values.put("Modello", doc.getModello());
		values.put("IdTypeDoc", doc.getIdTypeDoc());
		values.put("Filename", doc.getFilename());
		values.put("UrlParam", doc.getUrlParam());
		values.put("Dimensione", doc.getDimensione());
		// IdDoc has no unique constraint, so this inserts even when ExistDoc is already true.
		getWritableDatabase().insert(T_DOC, null, values);
	}

	public boolean ExistDoc(ObjDoc doc) {
		return ExistDoc(doc.getIdDoc());
	}

	/**
	 * True when a document with that IdDoc is saved.
	 */
	public boolean ExistDoc(String idDoc) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), T_DOC, "IdDoc = ?", new String[] { idDoc }) > 0;
	}

	public void DeleteDocument(int ID) {
		getWritableDatabase().delete(T_DOC, "ID = ?", new String[] { String.valueOf(ID) });
	}

	/**
	 * The number of document classes that have saved documents.
	 */
	public int CountFamily() {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(DISTINCT IdClassDoc) FROM " + T_DOC, null);
	}

	/**
	 * The classes that have saved documents, with their description ("" when the dictionary
	 * has none) and document count, by description.
	 */
	public ArrayList<ObjFamily> selectAllFamily() {
		ArrayList<ObjFamily> families = new ArrayList<ObjFamily>();
		// The LEFT JOIN keeps classes with no dictionary entry. The dictionary holds at most one
		// row per class, so COUNT(*) counts documents only. ORDER BY 2, 1 sorts by description
		// then id, so classes with "" come first.
		String sql = "SELECT d.IdClassDoc, IFNULL(z.DescClassDoc, ''), COUNT(*) FROM " + T_DOC + " d"
				+ " LEFT JOIN " + T_DICT + " z ON z.IdClassDoc = d.IdClassDoc"
				+ " GROUP BY d.IdClassDoc ORDER BY 2, 1";
		try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				families.add(new ObjFamily(c.getInt(0), c.getString(1), c.getInt(2)));
			}
		}
		return families;
	}

	/**
	 * The documents of a class, by description.
	 */
	public ArrayList<ObjDoc> selectAllDocumetbyFam(int idClassDoc) {
		ArrayList<ObjDoc> docs = new ArrayList<ObjDoc>();
		String[] columns = { "ID", "IdClassDoc", "IdDoc", "DescDoc", "Matricola", "Modello", "IdTypeDoc", "Filename", "UrlParam", "Dimensione" };
		// The class id is bound as text; the column's INTEGER affinity makes SQLite compare it as
		// a number.
		try (Cursor c = getReadableDatabase().query(T_DOC, columns, "IdClassDoc = ?", new String[] { String.valueOf(idClassDoc) }, null, null, "DescDoc, ID")) {
			while (c.moveToNext()) {
				docs.add(new ObjDoc(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getInt(9), 0));
			}
		}
		return docs;
	}
}
