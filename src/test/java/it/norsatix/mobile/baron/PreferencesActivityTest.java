/*
 * Tests PreferencesActivity: the stored username, password and scanner flag fill the fields; Next
 * saves the edited values unchanged and closes; Back closes and keeps the stored values.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BaronPrefsFile", 0);

	PreferencesActivity open() {
		prefs.edit().putString("CONFUsername", "mario").putString("CONFPassword", "baron2026").putBoolean("CONFScanner", true).commit();
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	@Test
	public void showsAndSaves() {
		PreferencesActivity a = open();
		EditText user = a.findViewById(R.id.txt_Username), pass = a.findViewById(R.id.txt_Password);
		ToggleButton scanner = a.findViewById(R.id.tb_Scanner);
		assertEquals("mario", user.getText().toString());
		assertEquals("baron2026", pass.getText().toString());
		assertTrue(scanner.isChecked());
		user.setText("anna");
		// German, accented and Cyrillic letters check that non-ASCII characters survive the save
		// unaltered.
		pass.setText("Grüße-ß-é-пароль");
		scanner.setChecked(false);
		a.findViewById(R.id.bnt_H_Next).performClick();
		assertEquals("anna", prefs.getString("CONFUsername", null));
		assertEquals("Grüße-ß-é-пароль", prefs.getString("CONFPassword", null));
		assertFalse(prefs.getBoolean("CONFScanner", true));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeepsStoredValues() {
		PreferencesActivity a = open();
		((EditText) a.findViewById(R.id.txt_Username)).setText("anna");
		((ToggleButton) a.findViewById(R.id.tb_Scanner)).setChecked(false);
		// The fields were changed, but Back must not write them.
		a.findViewById(R.id.bnt_H_Back).performClick();
		assertEquals("mario", prefs.getString("CONFUsername", null));
		assertTrue(prefs.getBoolean("CONFScanner", false));
		assertTrue(a.isFinishing());
	}
}
