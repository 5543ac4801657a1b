package it.norsatix.mobile.baron;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Edits the credentials and scanner choice that MainActivity reads from the same preferences file.
 */
public class PreferencesActivity extends Activity {
	
	TextView myTitle;
	Button backBut;
	Button nextBut;
	EditText txtUsername;
	EditText txtPassword;
	ToggleButton tb_Scanner;
	
    
    /** Metodo OnCreate */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref);
        
        // Imposto i valori
        // Titolo
		myTitle = (TextView) findViewById(R.id.txt_H_Title);
		myTitle.setText(getString(R.string.TIT_PREFERENCE));
		// Bottone Next
		nextBut = (Button) findViewById(R.id.bnt_H_Next);
		nextBut.setText(getString(R.string.BTN_SAVE));
		// Bottone Back
		backBut = (Button) findViewById(R.id.bnt_H_Back);
		backBut.setText(getString(R.string.BTN_BACK));
		// Imposto text username
		txtUsername = (EditText) findViewById(R.id.txt_Username);
		// Imposto text password
		txtPassword = (EditText) findViewById(R.id.txt_Password);
		// Imposto toggle button scanner
		tb_Scanner = (ToggleButton) findViewById(R.id.tb_Scanner);
		tb_Scanner.setTextColor(getResources().getColor(R.color.default_colour));
		

        // Carico le informazioni salvate su shared preferences
		SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
		// Recupero il parametro Username 
		String valUsername = settings.getString("CONFUsername", "");
		// Recupero il parametro Password
		String valPassword = settings.getString("CONFPassword", "");
		// Recupero il parametro Scanner
		Boolean valscanner = settings.getBoolean("CONFScanner", false);
				    
		// Fields start from the stored values, or empty and off if nothing was ever saved.
		txtUsername.setText(valUsername);
		txtPassword.setText(valPassword);
		tb_Scanner.setChecked(valscanner);
			

		    
    }
    
    // Gestione e click nel caso dei bottoni in alto
    
	/** Salva le preferenze al click sul bottone Next */
	public void btnNext_HonClick(View v) {
		// Salvo i valori delle preference (sharedpre)
		final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
		// All three keys go into one commit, so they are stored together.
		final SharedPreferences.Editor e = settings.edit();
		
		// Carico il valore preso dal text username
		e.putString("CONFUsername", txtUsername.getText().toString());
		// Carico il valore preso dal text password
		e.putString("CONFPassword", txtPassword.getText().toString());
		// Carico il valore preso dal bottone toggle
		e.putBoolean("CONFScanner", tb_Scanner.isChecked());
	
		// MainActivity needs both CONFUsername and CONFPassword non-empty before it opens the
		// browser.
		e.commit();	// Salvo e conferma le preferences

		finish();
	}

	/** Chiude l'activity al click sul bottone Back */
	public void btnBack_HonClick(View v) {
     // Leaves without writing, so any edits made here are discarded.
     finish();
	}
	


}
