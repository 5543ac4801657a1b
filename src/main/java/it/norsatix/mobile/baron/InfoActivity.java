/*
 * Builds the credits screen. It reads an HTML template and replaces each @...@ placeholder with
 * configuration values, resource strings and a language-specific privacy link, then shows the
 * result in a WebView. The privacy text comes from the static CREDITS_PRIVACY, which reads the
 * service URL from shared preferences, so any Context can call it.
 */
package it.norsatix.mobile.baron;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.Shared;

import java.util.Locale;

public class InfoActivity extends Activity{
	Button nextBut;
	TextView myTitle;
	WebView myBrowser;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // carico la pagina
        setContentView(R.layout.info);
        myBrowser= (WebView) findViewById(R.id.infoBrowser);
        
        // carico i credits da una pagina html
        String _html = Shared.ReadFromfile("CreditsTemplate.html",getApplicationContext());
        // aggiungo il bgcolor ed il sito
        _html = _html.replace("@CREDITS_BGCOLOR@",_CONFIG.CREDITS_BGCOLOR); 
        _html = _html.replace("@CREDITS_WWWSITE@","www.credits-site.example");
        // aggiungo il copyright dell'applicazione
        _html = _html.replace("@CREDITS_COPYDAT@",_CONFIG.CREDITS_COPYDAT);
        // apro il context per la Versione
        _html = _html.replace("@CREDITS_VERSION@",_CONFIG.CREDITS_VERSION(getApplicationContext()));
        // apro il context per i diritti
        _html = _html.replace("@CREDITS_DIRITTI@",getResources().getString(R.string.CREDITS_DIRITTI));
        // apro il context per la privacy
        _html = _html.replace("@CREDITS_PRIVACY@",CREDITS_PRIVACY(getApplicationContext()));
        
    	// The asset base URL lets relative paths in the template resolve against the app's bundled
    	// assets.
    	myBrowser.loadDataWithBaseURL("file:///android_asset/", _html, "text/html", null, null);
    	// Uses the same colour as the page's background placeholder so the view and the page
    	// match; Color.parseColor throws IllegalArgumentException if the configured string is not
    	// a valid colour.
    	myBrowser.setBackgroundColor(Color.parseColor(_CONFIG.CREDITS_BGCOLOR));
        
        // definisco la diressione di scroll
        myBrowser.setVerticalScrollBarEnabled(true);
        myBrowser.setHorizontalScrollBarEnabled(false);
        
		// inizializzo i bottoni
		myTitle=(TextView)findViewById(R.id.txt_H_Title);  myTitle.setText(getString(R.string.TIT_CREDITS));
        // The header's next button has no action on this screen, so it is hidden.
        nextBut=(Button)findViewById(R.id.bnt_H_Next);    nextBut.setVisibility(View.INVISIBLE);

    }
    
    // Faccio una chiamata al sito www  
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		// Opens the given URL in another app through an ACTION_VIEW intent.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	    return false;
	}
	
	/**
	 * evento click del bottone indietro
	 */
	public void btnBack_HonClick(View view){
		finish();
	}
	
	public final static String CREDITS_PRIVACY(Context c){
    	// recupero l'url dai sharedPrefs
    	SharedPreferences prefs = c.getSharedPreferences(_CONFIG.PREFS_NAME, Context.MODE_PRIVATE);
    	// If no WSURL is stored, the default is empty, so the link becomes a bare relative path
    	// ending in privacy_xx.htm.
    	String URL = prefs.getString("WSURL", ""); 

        // Only the language code is compared, so a device set to es-MX or ru-UA still takes the
        // Spanish or Russian branch. For example, a French locale yields WSURL followed by the
        // privacy_fr.htm path, and that link is inserted into the CREDITS_PRIVACY format string.
        if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage())){
        	return String.format(c.getResources().getString(R.string.CREDITS_PRIVACY),String.format("%sprivacy/0232_098IL0R/privacy_it.htm",URL));
        } else if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())){
        	return String.format(c.getResources().getString(R.string.CREDITS_PRIVACY),String.format("%sprivacy/0232_098IL0R/privacy_fr.htm",URL));
        } else if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())){
        	return String.format(c.getResources().getString(R.string.CREDITS_PRIVACY),String.format("%sprivacy/0232_098IL0R/privacy_de.htm",URL));
        } else if (Locale.getDefault().getLanguage().equals(new Locale("es", "ES").getLanguage())){
        	return String.format(c.getResources().getString(R.string.CREDITS_PRIVACY),String.format("%sprivacy/0232_098IL0R/privacy_es.htm",URL));
        } else if (Locale.getDefault().getLanguage().equals(new Locale("ru", "RU").getLanguage())){
        	return String.format(c.getResources().getString(R.string.CREDITS_PRIVACY),String.format("%sprivacy/0232_098IL0R/privacy_ru.htm",URL));
        } else {
        	// Any language not matched above gets the English page.
        	return String.format(c.getResources().getString(R.string.CREDITS_PRIVACY),String.format("%sprivacy/0232_098IL0R/privacy_en.htm",URL));
        }
	}
    
    
}
