/*
 * Runs the app's start screen. It gives five menu labels one shared text size and fetches service
 * addresses and the current privacy version over HTTPS. It makes use depend on a privacy consent
 * dialog, and it routes button taps to the browser, document list, preferences, info and scanning
 * screens. Startup runs from onCreate through RetrieveConUrlsTask, which stores the derived
 * addresses in shared preferences, to RetrievePrivacyVersionTask, whose result decides whether
 * createPrivacyDialog runs. With no network, or when the address request fails, the bundled
 * privacy text is shown instead. Preferences under _CONFIG.PREFS_NAME are the state shared by the
 * tasks, the dialogs and the start, scan and scan-result handlers.
 */
package it.norsatix.mobile.baron;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.AutoResizeTextView;
import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.Shared;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	   /**
	    * Used by onScan and by the installed-app check in btnQRCODEonClick; the scan actually
	    * launched from btnQRCODEonClick builds a fresh intent that also carries format extras.
	    */
	   private static final Intent SCAN_INTENT = new Intent("com.google.zxing.client.android.SCAN");
	    // Database
	    DatabaseHelper db = null;
	    /**
	     * Smallest text size in pixels found so far across the five menu labels. It is static, so
	     * it outlives one activity instance, which is why onDestroy puts it back to
	     * Float.MAX_VALUE. Starting at MAX_VALUE makes the first measured size always win the
	     * comparison.
	     */
	    private static float sf = Float.MAX_VALUE;
	    /**
	     * Sent with the permission request made after consent, and matched in
	     * onRequestPermissionsResult to pick out that answer.
	     */
	    public static final int PERMISSION_REQUEST_CODE = 99;
	    
    /**
     * Deprecation is suppressed for Display.getWidth, which sizes the menu slots. Any exception
     * during setup is caught at the end and only logged.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        try 
        {
        	super.onCreate(savedInstanceState);
    		setContentView(R.layout.main);
    		final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
            final SharedPreferences.Editor e = settings.edit();
            db = new DatabaseHelper(getApplicationContext()); 
            //***********************************************************************************
            // Recupero percorso urlWs
            //***********************************************************************************
            e.putString("CONFWSPARAMETER", "https://ws.spares-portal.example/SparesServiceSSL/Service.svc/");
            // Committed synchronously so the base service address is already stored when
            // RetrieveConUrlsTask reads CONFWSPARAMETER in its background work.
            e.commit();
            //***********************************************************************************
            // Provo a renderizzare il menu in modo uguale
            //***********************************************************************************
            int w =(getWindowManager().getDefaultDisplay().getWidth()-12)/5;
            // Each call lowers that label's measured size until its text fits the slot and pulls
            // sf down to the result, so after all five calls sf is the size the hardest-to-fit
            // label needed.
            correctWidth((AutoResizeTextView)findViewById(R.id.LBL_Start), w);
            correctWidth((AutoResizeTextView)findViewById(R.id.LBL_QR), w);
            correctWidth((AutoResizeTextView)findViewById(R.id.LBL_Doc), w);
            correctWidth((AutoResizeTextView)findViewById(R.id.LBL_Pref), w);
            correctWidth((AutoResizeTextView)findViewById(R.id.LBL_Exit), w);
            // ================
            // Autoresize 
            // ================
            AutoResizeTextView lblStart = (AutoResizeTextView) findViewById(R.id.LBL_Start);
            // Called by AutoResizeTextView when it changes a label's size; the same rule is
            // registered on all five labels.
            lblStart.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() 
            {
            	@Override
            	public void onTextResize(TextView textView, float oldSize, float newSize) 
            	{
            		// Only ever lowers sf, so the shared value stays the smallest size any label
            		// reported.
            		if (newSize < sf) sf = newSize;
            	}
            });
            
            AutoResizeTextView lblQR = (AutoResizeTextView) findViewById(R.id.LBL_QR);
            lblQR.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() 
            {
            	@Override
            	public void onTextResize(TextView textView, float oldSize, float newSize) 
            	{
            		if (newSize < sf) sf = newSize;
            	}
            });
            
            AutoResizeTextView lblDoc = (AutoResizeTextView) findViewById(R.id.LBL_Doc);
            lblDoc.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() 
            {
            	@Override
            	public void onTextResize(TextView textView, float oldSize, float newSize) 
            	{
            		if (newSize < sf) sf = newSize;
            	}
            });
            
            AutoResizeTextView lblPref = (AutoResizeTextView) findViewById(R.id.LBL_Pref);
            lblPref.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() 
            {
            	@Override
            	public void onTextResize(TextView textView, float oldSize, float newSize) 
            	{
            		if (newSize < sf) sf = newSize;
            	}
            });
            
            AutoResizeTextView lblExit = (AutoResizeTextView) findViewById(R.id.LBL_Exit);
            lblExit.setOnResizeListener(new AutoResizeTextView.OnTextResizeListener() 
            {
            	@Override
            	public void onTextResize(TextView textView, float oldSize, float newSize) 
            	{
            		if (newSize < sf) sf = newSize;
            	}
            });
          
            // Two pixels below the smallest fitting size gives all five labels the same size with
            // a little slack; with sf at 24 px each label is set to 22 px. COMPLEX_UNIT_PX is used
            // because sf holds raw pixels taken from getTextSize and Paint.
            float _sf = sf - 2;
            ((AutoResizeTextView)findViewById(R.id.LBL_Start)).setTextSize(TypedValue.COMPLEX_UNIT_PX, _sf);
            ((AutoResizeTextView)findViewById(R.id.LBL_QR)).setTextSize(TypedValue.COMPLEX_UNIT_PX, _sf);
            ((AutoResizeTextView)findViewById(R.id.LBL_Doc)).setTextSize(TypedValue.COMPLEX_UNIT_PX, _sf);
            ((AutoResizeTextView)findViewById(R.id.LBL_Pref)).setTextSize(TypedValue.COMPLEX_UNIT_PX, _sf);
            ((AutoResizeTextView)findViewById(R.id.LBL_Exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, _sf);
            // ================

            int currentPrivacyVersion = settings.getInt("PRIVACY_VERSION", -1);
            
        	// With a connection, the consent check waits for the two web service tasks; without
        	// one, the bundled privacy text is shown straight away.
        	if (Shared.isNetworkAvailable(this)) 
            {
        		// chiedo a WS parametri 
        		new RetrieveConUrlsTask().execute(); 
            }
        	else
        	{
        		// A stored version below zero means no consent was ever saved; offline the bundled
        		// text counts as version 1, so -1 becomes 1 while a stored 3 stays 3.
        		if (currentPrivacyVersion < 0){
        			 // login iniziale (senza connessione)
        			currentPrivacyVersion = 1;
        		}
        		// createPrivacyDialog shows nothing when PRIVACY_ACCEPTED is already true, so on
        		// later offline starts this call has no visible effect.
        		createPrivacyDialog(false, currentPrivacyVersion);
        	}
        }
        catch (Exception ex )
    	{
    		Log.e("onCreate", ex.getMessage());
    	}
    }

    /**
     * Builds and shows a consent dialog holding a WebView with the privacy page, but only while
     * PRIVACY_ACCEPTED is false. privacyVersion is the number saved on agreement, and
     * useOnlineVersion makes getPrivacyHtml choose the served page over the bundled one.
     */
    private void createPrivacyDialog(boolean useOnlineVersion, int privacyVersion)
    {
    	final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
    	boolean privacyAccepted = settings.getBoolean("PRIVACY_ACCEPTED", false);
        
    	if (!privacyAccepted)
        {
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         builder.setTitle(getString(R.string.PRIVACY_TITLE));
	         // Not cancelable, so Back or an outside tap cannot dismiss it; the user must pick one
	         // of the two buttons.
	         builder.setCancelable(false);
	  
	         builder.setNegativeButton(getString(R.string.PRIVACY_DISAGREE), new DialogInterface.OnClickListener() 
	         {
		         @Override            	
		         public void onClick(DialogInterface dialog, int which) 
		         {
		        	 // Declining closes this screen and then ends the whole process with status
		        	 // 101, so the app cannot be used without consent.
		        	 finish();
		        	 System.exit(101);
		         }
	         });
	  
	         builder.setPositiveButton(getString(R.string.PRIVACY_AGREE), new DialogInterface.OnClickListener()
	         {
		         @Override
		         public void onClick(DialogInterface dialog, int which) 
		         {
		        	// salvo accettazione e versione della privacy
		          	SharedPreferences.Editor ed = settings.edit();
					// The accepted flag and the version are both stored.
					// RetrievePrivacyVersionTask later compares the stored version with the served
					// one and asks again only when the served number is higher.
					ed.putBoolean("PRIVACY_ACCEPTED", true);
					ed.commit();
					
					ed.putInt("PRIVACY_VERSION", privacyVersion);
					ed.commit();
					
					// richiedo permessi
					AndroidPermissions.requestAndroidPermissions(MainActivity.this, PERMISSION_REQUEST_CODE);
					
		        	dialog.dismiss();
		         }
	         });
			   
	         
	         LayoutInflater inflaterCODE = getLayoutInflater(); 
	 		// Inflated with a null parent because setView hands the view to the dialog, which
	 		// supplies its own container.
	 		View dialogViewCODE = inflaterCODE.inflate(R.layout.dialog_privacy, null);
	 		
	 		// inserisco la view nell'alert
	 		builder.setView(dialogViewCODE);
	 		
	 		final ProgressBar progress = (ProgressBar) dialogViewCODE.findViewById(R.id.progress);
	  		final WebView wv = (WebView) dialogViewCODE.findViewById(R.id.wv);
	  		// Caching is off so the privacy page is fetched fresh on each showing rather than
	  		// served from an earlier load.
	  		wv.getSettings().setAppCacheEnabled(false);
	  		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	         
	  		// The address is either a served page built from WSURL or a bundled constant, chosen
	  		// by language in getPrivacyHtml.
	  		wv.loadUrl(getPrivacyHtml(useOnlineVersion));
	  		
	  		wv.setWebViewClient(new WebViewClient() {  
	  			@Override  
	  		    public void onPageFinished(WebView view, String url) {  
	  		        super.onPageFinished(view, url);
	  		        // Swaps the spinner for the page once loading ends.
	  		        progress.setVisibility(View.GONE);
	  		        wv.setVisibility(View.VISIBLE);
	  		    }  
	  			
				@Override  
				public boolean shouldOverrideUrlLoading(WebView view, String url)  
				{  	  
			        // Links tapped inside the page load in this same WebView rather than leaving
			        // the dialog; returning true tells WebView the load is handled here.
			        view.loadUrl(url);
			        return true;  
				}

			}); 
	  		
	         AlertDialog alertDialog = builder.create();
	         alertDialog.show();
        }
    }
    
    /**
     * Chooses the privacy page for the device language. Italian, French, German, Spanish and
     * Russian have their own pages, and any other language falls back to English. Online pages are
     * the stored WSURL followed by a fixed relative path, and offline pages come from _CONFIG
     * constants. For example, an Italian device online gets WSURL plus the path ending in
     * privacy_it.htm.
     */
    private String getPrivacyHtml(boolean useOnlineVersion){
    	final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
    	// Empty until RetrieveConUrlsTask has succeeded; online pages are only requested after
    	// that task succeeds in the current start.
    	String wsurl = settings.getString("WSURL", "");
    	
    	String privacyHtml;
    	
        // == ITALIANO ==
		if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage()))
		{
			if (useOnlineVersion)
				privacyHtml = String.format("%sprivacy/0232_098IL0R/privacy_it.htm", wsurl);
			else
				privacyHtml = _CONFIG.PRIVACY_HTML_OFFLINE_IT;
		}
		// == FRANCESE ==
		else if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()))
		{
			if (useOnlineVersion)
				privacyHtml = String.format("%sprivacy/0232_098IL0R/privacy_fr.htm", wsurl);
			else
				privacyHtml = _CONFIG.PRIVACY_HTML_OFFLINE_FR;
		}
		// == TEDESCO ==
		else if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage()))
		{
			if (useOnlineVersion)
				privacyHtml = String.format("%sprivacy/0232_098IL0R/privacy_de.htm", wsurl);
			else
				privacyHtml = _CONFIG.PRIVACY_HTML_OFFLINE_DE;
		}
		// == SPAGNOLO ==
		else if (Locale.getDefault().getLanguage().equals(new Locale("es","ES").getLanguage()))
		{
			if (useOnlineVersion)
				privacyHtml = String.format("%sprivacy/0232_098IL0R/privacy_es.htm", wsurl);
			else
				privacyHtml = _CONFIG.PRIVACY_HTML_OFFLINE_ES;
		}
		// == RUSSO ==
		else if (Locale.getDefault().getLanguage().equals(new Locale("ru","RU").getLanguage()))
		{
			if (useOnlineVersion)
				privacyHtml = String.format("%sprivacy/0232_098IL0R/privacy_ru.htm", wsurl);
			else
				privacyHtml = _CONFIG.PRIVACY_HTML_OFFLINE_RU;
		}
		// == EN DEFAULT ==
		else
		{
			if (useOnlineVersion)
				privacyHtml = String.format("%sprivacy/0232_098IL0R/privacy_en.htm", wsurl);
			else
				privacyHtml = _CONFIG.PRIVACY_HTML_OFFLINE_EN;
		}
		return privacyHtml;
    }
    
    /**
     * Only logs each requested permission next to its grant result (0 granted, -1 denied, per
     * PackageManager); nothing in this class acts on the outcome.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    
		if (requestCode == PERMISSION_REQUEST_CODE){
	        // permissions and grantResults are parallel arrays, so the same index pairs a
	        // permission with its result.
	        for (int i=0; i<grantResults.length; i++) {
	        	 Log.d("BARON", permissions[i]+ " " +grantResults[i] );
	        }
	    }
	}
   
    /**
     * Resets the static sf so the next instance created in the same process measures label sizes
     * from scratch instead of inheriting the old minimum.
     */
    @Override
    public void onDestroy() {
	      super.onDestroy();
	      // Al destroy resetto anche la variabile
	      sf = Float.MAX_VALUE;
	 }
 
    /** Metodo onStart */
    @Override
    public void onStart()
    {
    	super.onStart();
    }

    /** Metodo che mi permette l'avvio dell'activity
	 * per fare la richiesta al qrcode */
	public void onScan(View view) {
	    // onActivityResult treats request code 0 with RESULT_OK as a scan; the other screens
	    // started from here also use code 0.
	    startActivityForResult(SCAN_INTENT, 0);
	}
    
    /** Metodo che mi permette di recuperare il 
     * valore del qr code e spostarmi nella prossima funzione 
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	super.onActivityResult(requestCode, resultCode, intent);
     	// Reads the scanned text from the SCAN_RESULT extra.
     	if (resultCode == RESULT_OK && requestCode == 0) 
     	{
	        String scanResult = intent.getStringExtra("SCAN_RESULT");
	        // Registro il qrcode su database
	        db = new DatabaseHelper(getApplicationContext());
	        // The scanned code is stored, with "QUI" as second argument, before the user is asked
	        // anything, so it is kept even if the dialog is closed with Back.
	        db.InsertQR(scanResult, "QUI");
		        
	        // Richiedo all'utente di puntare la videata del documento
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.TIT_INFO));
			// MSG_MODEL is a format string, and the scanned text fills its placeholder.
			builder.setMessage(String.format(this.getBaseContext().getString(R.string.MSG_MODEL), scanResult));
			builder.setCancelable(false);
			builder.setPositiveButton(this.getBaseContext().getString(R.string.BTN_OK), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
					// Avvio l'activity browserview
					Intent myIntent;
					myIntent = new Intent(MainActivity.this.getBaseContext(), BrowserActivity.class);
					// Passes the login address stored by RetrieveConUrlsTask together with the
					// scanned code; CONFURL is empty if that task never succeeded.
					myIntent.putExtra("urlDoc", settings.getString("CONFURL", ""));
					myIntent.putExtra("QRCODE",scanResult);
					startActivityForResult(myIntent, 0);
				}
			});
			// A null listener just closes the dialog; the scan stays stored.
			builder.setNegativeButton(this.getBaseContext().getString(R.string.BTN_BACK), null);
			AlertDialog alert = builder.create();
			alert.show();
     	}
    }
    
	/** evento relativo al tasto start. */
    public void btnStartonClick(View v) {

    	// Prima di avviare il browser controllo se ho connessione
    			if(Shared.isNetworkAvailable(this))
    			{
    				final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
    					
    	    		    // Recupero il parametro Username 
    	    			String valUsername = settings.getString("CONFUsername", "");
    	    			// Recupero il parametro Password
    	    			String valPassword = settings.getString("CONFPassword", "");
    	    			
	           		 // Both credentials must be non-empty; they are only checked here, and
	           		 // BrowserActivity receives just the login address.
	           		 if ( !"".equals(valUsername) && !"".equals(valPassword) )
	           		 {
	           			 // Avvio l'activity browserview
		                 Intent myIntent = new Intent(v.getContext(), BrowserActivity.class);
		                 myIntent.putExtra("urlDoc", settings.getString("CONFURL", ""));
		                 startActivityForResult(myIntent, 0);
	           		 }
	           		 else
	           		 {
	           			// Dico che occorre specificare l'Username e Password nella schermata impostazioni
	            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        			builder.setTitle(getString(R.string.TIT_INFO));
	        			// Tells the user to enter username and password on the preferences screen.
	        			builder.setMessage(getString(R.string.MSG_ACCOUNT));
	        			builder.setCancelable(false);
	        			builder.setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() 
	        			{
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) 
	        				{
	        				}
	        			});
	        			AlertDialog alert = builder.create();
	        			alert.show();
	           		 }
    			}
    			else // Se non ho la connessione allora mostro messaggio
    			{
            		// Shown when there is no connection; nothing is started.
            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setTitle(getString(R.string.TIT_INFO));
        			builder.setMessage(getString(R.string.MSG_CONNECTION));
        			builder.setCancelable(false);
        			builder.setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() 
        			{
        				@Override
        				public void onClick(DialogInterface dialog, int which) 
        				{
        				}
        			});
        			AlertDialog alert = builder.create();
        			alert.show();
    			}
    }
    
	/** evento relativo al tasto doc. */
    public void btnDoconClick(View v) {
    	// Avvio l'activity dei documenti salvati
    	Intent myIntent = new Intent(v.getContext(), DocumentListActivity.class);
        startActivityForResult(myIntent, 0);
    }
    
	/** evento relativo al tasto pref. */
    public void btnPrefonClick(View v) {
    	// Avvio l'activity Preferences
    	Intent myIntent = new Intent(v.getContext(), PreferencesActivity.class);
        startActivityForResult(myIntent, 0);
    }
    
    public void btnInfoonClick(View v) {
    	// Avvio l'activity Info
    	Intent myIntent = new Intent(v.getContext(), InfoActivity.class);
        startActivityForResult(myIntent, 0);
    }
	/** evento relativo al tasto QRCODE. */
    public void btnQRCODEonClick(View v) {
    	final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
    	// Recupero il parametro Scanner 
		Boolean valscanner = settings.getBoolean("CONFScanner", false);
		// CONFScanner, saved from the preferences screen, picks the external scanner app when true
		// and the in-app CameraActivity when false, which is also the default.
		if (valscanner) 
		{
    	// Prima di avviare lo scanner controllo se ho connessione
    		if(Shared.isNetworkAvailable(this))
    		{
	    		// Controllo che l'app scanner sia installata 
	    		PackageManager packageManager = this.getPackageManager();
	    		// resolveActivity returns null when no installed app answers the scan intent.
	    		ResolveInfo resolveInfo = packageManager.resolveActivity(SCAN_INTENT, PackageManager.GET_RESOLVED_FILTER);
	    		if (resolveInfo == null) //Se il risultato è null non ho scanner installati
	    		{
	            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            		builder.setTitle(this.getBaseContext().getString(R.string.TIT_INFO));
	            		builder.setMessage(this.getBaseContext().getString(R.string.MSG_APPNOTFOUND));
	            		builder.setCancelable(false);
	            		builder.setPositiveButton(this.getBaseContext().getString(R.string.BTN_OK), new DialogInterface.OnClickListener() 
	            		{
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) 
	            			{
	            				// Loads Google Play Store to install scanner...   
	            				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
         		                // Opens the store listing of the scanner app so the user can
         		                // install it.
         		                startActivity(viewIntent);
	            			}
	            		});
	            		// Declining only closes the dialog.
	            		builder.setNegativeButton(this.getBaseContext().getString(R.string.BTN_NO), null);
	            		AlertDialog alert = builder.create();
	            		alert.show();
	    		}
	    		else
	    		{
	             // Lancio lo scan del QRCODE
	             Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	             // Limits the scanner to the listed barcode and 2D code formats.
	             intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
			     // The result comes back through onActivityResult with request code 0.
			     startActivityForResult(intent, 0);
		      }
    		}
			else // Se non ho la connessione allora mostro messaggio
			{
		     AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(getString(R.string.TIT_INFO));
			 builder.setMessage(getString(R.string.MSG_CONNECTION));
			 builder.setCancelable(false);
			 builder.setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() 
			 {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			 });
			 AlertDialog alert = builder.create();
			 alert.show();
			}
		}
		else
		{
		  // Lancio lo scan custom del QRCODE
	      Intent myIntent = new Intent(v.getContext(), CameraActivity.class);
	      // The in-app camera screen is started without the network check that the external
	      // scanner path requires.
	      startActivityForResult(myIntent, 0);
		}	
    }
  /** evento relativo al tasto exit */
    public void btnExitClick(View v) 
    {
    	// Only finishes this activity; unlike declining consent, it does not end the process.
    	finish();
    }

    /** Mi permette di creare una connessione POST in https */
    private  HttpsURLConnection httpsPostConnection(final URL url, final JSONObject json) throws IOException{
        
    	// The cast holds only for https URLs; both callers build their URL from stored https
    	// addresses, and an http URL would throw ClassCastException.
    	HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
         // Ten-second limits on connecting and on each read stop a stalled server from holding the
         // background task indefinitely.
         conn.setReadTimeout(10000 /* milliseconds */);
         conn.setConnectTimeout(10000 /* milliseconds */);
         conn.setRequestMethod("POST");
         conn.setDoInput(true);
         conn.setDoOutput(true);
         conn.setUseCaches(false);
         conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
         try {
         //Connect to our url
         conn.connect();
   
         // A null json sends a POST with no body; both callers pass one.
         if (json != null)
         {
        	 DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
        	 dataOut.writeBytes(json.toString());
        	 dataOut.flush();
        	 // Closing the stream completes the request body before the caller asks for the
        	 // response code.
        	 dataOut.close();
         }
         } catch (IOException e) {
        	 conn.disconnect(); // il chiamante non ha ancora la connessione
        	 throw e;
         }
         
         // On success the connection is returned still open; the caller reads the reply and must
         // disconnect, as both tasks do in their finally blocks.
         return conn;  
    }
    
    /** Parametrizza la dimensione del testo per gestire differenti tipi di display */
  	public void correctWidth(TextView textView, int desiredWidth)
  	{
  	    // ottengo il Paint con il tracciato originale del TextView
  	    Paint paint = new Paint();
  	    Rect bounds = new Rect();

  	    // Measures the text's pixel width with the label's own typeface and current size, then
  	    // lowers the size one pixel at a time until the width fits desiredWidth. Empty text
  	    // measures zero width and skips the loop.
  	    paint.setTypeface(textView.getTypeface());
  	    float textSize = textView.getTextSize();
  	    paint.setTextSize(textSize);
  	    String text = textView.getText().toString();
  	    paint.getTextBounds(text, 0, text.length(), bounds);
  	    
  	    // With a 213 px slot, a 40 px label whose text measures 260 px is retried at 39, 38 and so
  	    // on until its bounds are 213 px or narrower.
  	    while (bounds.width() > desiredWidth)
  	    {
  	        textSize--;
  	        paint.setTextSize(textSize);
  	        paint.getTextBounds(text, 0, text.length(), bounds);   
  	    }
  	   // Only sf is lowered here; the label keeps its size until onCreate applies the shared size
  	   // to all five.
  	   if (textSize < sf) sf = textSize;
  	}
    
  	/** retrieve Urls */
  	class RetrieveConUrlsTask extends AsyncTask<String, Void, Boolean> 
  	{
  		/**
  		 * Read when the task is constructed, which happens on the UI thread in onCreate.
  		 */
  		final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);

  		/**
  		 * Posts the company key to CONFWSPARAMETER plus GetUrlPost and, on HTTP 200, takes
  		 * GetUrlPostResult as the host part of four stored addresses. Returns true only after all
  		 * four are committed.
  		 */
  		@Override
  		protected Boolean doInBackground(String... urls) 
  		{ 	
  			HttpsURLConnection conn = null;  	     
  	         try 
  	         {
  	         //Instantiate URL
  	         URL url = new URL(settings.getString("CONFWSPARAMETER", "") + "GetUrlPost");
  	         System.out.println("DEBUG: URL " + settings.getString("CONFWSPARAMETER", "") + "GetUrlPost");
  	      
  	         JSONObject json = new JSONObject();
  	         json.put("scompany", _CONFIG.PREFS_SCOMPANY);
  	         
  	         conn = httpsPostConnection(url,json);
  	         // Any status other than 200 prints the message and falls through to return false.
  	         if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
  	         InputStream in = conn.getInputStream();
  	       
  	         // The whole body is read into one string so it can be parsed as a single JSON object.
  	         JSONObject json1 = new JSONObject(Shared.convertStreamToString(in));
  	         
  	         in.close();
  	         // getString throws JSONException when the key is missing; the catch below handles it,
  	         // so the task returns false.
  	         String Res = json1.getString("GetUrlPostResult");
  	     
  	         // Salvo in preferences
  	         final SharedPreferences.Editor ed = settings.edit();
  	         // WSURL
  	         ed.putString("WSURL", String.format("https://%s/", Res));
  	         ed.commit();
  		     // CONFURL
  	         ed.putString("CONFURL", String.format("https://%s/mobile/Login.aspx", Res));
  	         ed.commit();
  	         // CONFWSURL
  	         ed.putString("CONFWSURL", String.format("https://%s/service/service.svc/", Res));
	         ed.commit();
	         // CONFDWNURL
	         ed.putString("CONFDWNURL", String.format("https://%s/download.aspx?name=", Res));
	         ed.commit();
  	         
  	         return true;
  	         } 
  	         else 
  	         {
      	      	 System.out.println("DEBUG: HttpResult "+conn.getResponseMessage());
  	         } 
  	       } 
  	       catch (MalformedURLException e) 
  	       {
  	         e.printStackTrace();
  	       } 
  	       catch (JSONException e) 
  	       {
  	    	 e.printStackTrace();
  	       } 
  	       catch (IOException e) 
  	       {
  	         e.printStackTrace();
  	       } 
  	       finally 
  	       {
  	         // The disconnect runs on every path, including the early return true.
  	         if (conn != null) 
  	         {
  	           conn.disconnect();
  	         }
  	       }   	     
  	         
  	     return false;
  	       }

  		/**
  		 * Runs on the UI thread. On success it starts the privacy version check against the newly
  		 * stored CONFWSURL; otherwise it falls back to the bundled text as onCreate does offline,
  		 * turning a missing stored version into 1.
  		 */
  		protected void onPostExecute(Boolean result) 
  		{
  	     if (result){
  	    	new RetrievePrivacyVersionTask().execute(settings.getString("CONFWSURL", ""));
  	     } 
  	     else // richiesta fallita: privacy locale, come senza connessione
  	    	createPrivacyDialog(false, settings.getInt("PRIVACY_VERSION", -1) < 0 ? 1 : settings.getInt("PRIVACY_VERSION", -1));
  	  }
  	}
  	
  	/** retrieve privacy version */
  	class RetrievePrivacyVersionTask extends AsyncTask<String, Void, Integer> 
  	{
  		
  		/**
  		 * Posts two fixed identifiers to urls[0] plus GetPrivacyVersionPost and parses the string
  		 * GetPrivacyVersionPostResult into an int. Returns 0 when the status is not 200 or one of
  		 * the caught exceptions occurs.
  		 */
  		@Override
  		protected Integer doInBackground(String... urls) 
  		{ 	
  			HttpsURLConnection conn = null;  	     
  	         try 
  	         {
  	         //Instantiate URL
  	         URL url = new URL(urls[0] + "GetPrivacyVersionPost");
  	         System.out.println("DEBUG: URL " + urls[0]  + "GetPrivacyVersionPost");
  	      
  	         JSONObject json = new JSONObject();
  	         // getPrivacyHtml builds its online page path from the same two values.
  	         json.put("orgcommid", "0232");
  	         json.put("foldersalt", "098IL0R");
  	         
  	         conn = httpsPostConnection(url,json);
  	         if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
  	         InputStream in = conn.getInputStream();
  	       
  	         // make string
  	         String streamStr = Shared.convertStreamToString(in);
  	         JSONObject jsonPrivacy = new JSONObject(streamStr);
  	         in.close();
  	         
  	         // set online privacy version
  	         int onlinePrivacyVersion = Integer.parseInt(jsonPrivacy.getString("GetPrivacyVersionPostResult"));
  	         return onlinePrivacyVersion;
  	         } 
  	         else 
  	         {
  	        	System.out.println("DEBUG: HttpResult "+conn.getResponseMessage());
  	         } 
  	       } 
  	       catch (MalformedURLException e) 
  	       {
  	         e.printStackTrace();
  	       } 
  	       catch (JSONException e) 
  	       {
  	    	 e.printStackTrace();
  	       } 
  	       catch (IOException e) 
  	       {
  	         e.printStackTrace();
  	       } 
  	       finally 
  	       {
  	         if (conn != null) 
  	         {
  	           conn.disconnect();
  	         }
  	       }
  	       // 0 stands for no answer; onPostExecute compares it with the stored version.
  	       return 0;  	       
  	}

  		/**
  		 * Compares the stored version with the served one to decide whether to ask for consent
  		 * again. With no stored version (-1), consent is reset and the online dialog shown. With
  		 * stored 2 and served 3, consent is reset and a notice comes before the dialog. With a
  		 * served value of 2 or less, including the 0 from a failed request, nothing happens.
  		 */
  		protected void onPostExecute(final Integer onlinePrivacyVersion) 
  		{  			
  	     //si tratta dell'avvio dell'app la prima volta
  			final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
  	        int currentPrivacyVersion = settings.getInt("PRIVACY_VERSION", -1);
  	        
  	        if (currentPrivacyVersion < 0){
  	          	SharedPreferences.Editor ed = settings.edit();
  				// Clearing PRIVACY_ACCEPTED is what lets createPrivacyDialog show, since it does
  				// nothing while consent is stored as true.
  				ed.putBoolean("PRIVACY_ACCEPTED", false);
  				ed.commit();
  				
  				createPrivacyDialog(true, onlinePrivacyVersion);
  	        }
  	        else if (onlinePrivacyVersion > currentPrivacyVersion){
  	        	SharedPreferences.Editor ed = settings.edit();
  				ed.putBoolean("PRIVACY_ACCEPTED", false);
  				ed.commit();
  				
  				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
  	    		builder.setTitle(getString(R.string.PRIVACY_TITLE));
  	  			builder.setMessage(getString(R.string.PRIVACY_UPDATE));
  	  			builder.setCancelable(false);
  	  			builder.setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() 
  	  			{
  	  				@Override
  	  				public void onClick(DialogInterface dialog, int which) 
  	  				{
  	  					// The consent dialog opens only after the notice is confirmed, and it
  	  					// saves the served version when the user agrees.
  	  					createPrivacyDialog(true, onlinePrivacyVersion);
  	  				}
  	  			});
  	  			AlertDialog alert = builder.create();
  	  			alert.show();	
  			}
  	  }
   }
}
