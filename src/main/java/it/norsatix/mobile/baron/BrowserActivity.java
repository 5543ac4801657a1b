/*
 * Shows a web portal in a WebView after resolving the server address through a configuration web
 * service. onCreate checks the network, then an AsyncTask posts JSON to the base URL stored under
 * CONFWSPARAMETER and saves the returned host as four derived URLs in shared preferences. On
 * success it calls _createRoutine; on any failure it shows a dialog that closes the activity.
 * _createRoutine starts a background thread that fetches the user's display name and the
 * dictionary, then configures the WebView and loads either the intent's urlDoc or the login page.
 * httpsPostConnection opens and sends every JSON POST.
 */
package it.norsatix.mobile.baron;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.Shared;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends Activity
{
	/**
	 * Lets the background thread in sendJsonData reach the application context.
	 */
	final Activity activity = this;

    /**
     * Stays null until _createRoutine runs, which is why onKeyDown checks it before use.
     */
    WebView myBrowser;
    private ProgressBar myProgressBar;
    TextView myName;
    
    ImageButton homeBut;
    ImageButton docBut;
     
    // Variabile
    String WS_Return_Name = null;
    String lastUrl = null;
    /**
     * Set by onKeyDown when back navigation starts and cleared by onPageFinished, so that exactly
     * one reload follows each back step.
     */
    Boolean Back = false;
    
    // Thread e variabili legate a graphic elements
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler()
    {
		// Runs on the thread whose looper the handler was created with, here the UI thread. The
		// message content is ignored: it only signals that sendJsonData has stored WS_Return_Name,
		// which is then copied into the title view. Any exception is swallowed.
		@Override public void handleMessage(Message msg)
		{
        	try
        	{
        		if (WS_Return_Name != null)
        			myName.setText(WS_Return_Name);
        	}
        	catch (Exception e)
        	{
        	}
		}
    };
        
    // Override methods
	@SuppressLint("SetJavaScriptEnabled") @Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		 		
		myProgressBar = (ProgressBar) this.findViewById(R.id.loaderbar);
		
        myName = (TextView)this.findViewById(R.id.txt_F_Title);
        // The title stays empty until the user-name call returns.
        myName.setText("");
		
        homeBut = (ImageButton)this.findViewById(R.id.btn_F_Home);
        docBut = (ImageButton)this.findViewById(R.id.btn_F_Doc);

        // Nessuna rete disponibile
        if (!Shared.isNetworkAvailable(this))
        {
        	// Without a network only the error dialog appears; the WebView is never configured.
        	_createError();		
        }
        else
        {
	     	// regular stuffs
	     	final SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
	
	     	// A local class so it can use the final settings captured in onCreate. doInBackground
	     	// runs on a worker thread and onPostExecute on the UI thread.
	     	class RetrieveConUrlsTask extends AsyncTask<String, Void, Boolean>
	    	{
	     		@Override
	     		protected Boolean doInBackground(String... urls)
	     		{
	     			HttpsURLConnection conn = null;
	     			JSONObject json;
	     			
	     			try
	     			{
	     				// The base URL must already be stored under CONFWSPARAMETER. With the
	     				// empty default the string is just "GetUrlPost", which has no protocol, so
	     				// new URL throws MalformedURLException and the task returns false.
	     				URL url = new URL(settings.getString("CONFWSPARAMETER", "") + "GetUrlPost");
	     				System.out.println("DEBUG: URL " + settings.getString("CONFWSPARAMETER", "") + "GetUrlPost");
	
	     	    		json = new JSONObject();
	     	            // The request body is a JSON object with the single key scompany.
	     	            json.put("scompany", _CONFIG.PREFS_SCOMPANY);
	     	            
	     				conn = httpsPostConnection(url, json);
	     				// Any status other than 200 is logged and falls through to return false.
	     				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
	     				{	
	     					InputStream in = conn.getInputStream();
	     					JSONObject json1 = new JSONObject(Shared.convertStreamToString(in));
	     					
	     					in.close();
	     					
	     					String Res = json1.getString("GetUrlPostResult");
	
	     					// SETTINGS
	     					SharedPreferences.Editor ed = settings.edit();
	     					ed.putString("WSURL", String.format("https://%s/", Res));
	     				 	// commit writes synchronously, so CONFURL and CONFWSURL are in
	     				 	// preferences before onPostExecute hands settings to _createRoutine.
	     				 	ed.commit();
	     					ed.putString("CONFURL", String.format("https://%s/mobile/Login.aspx", Res));
	     				 	ed.commit();
	     					ed.putString("CONFWSURL", String.format("https://%s/service/service.svc/", Res));
	     				 	ed.commit();
	     					ed.putString("CONFDWNURL", String.format("https://%s/download.aspx?name=", Res));
	     				 	ed.commit();
	
	     					if (conn != null)
	     					{
	     					   	// Disconnects here because the return skips the disconnect below.
	     					   	conn.disconnect();
	     					}
	
	     					return(true);
	     				}
	     				else
	     				{
	     					System.out.println("DEBUG: HttpResult " + conn.getResponseMessage());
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
	     			
	             	// Reached after a non-200 response or a caught exception; either way the UI
	             	// shows the connection error.
	             	if (conn != null)
	             	{
	             		conn.disconnect();
	     			}
	     			
	     			return(false);
	     		}
	     		
	     		@Override
	     		protected void onPostExecute(Boolean result)
	     		{
	     			// doInBackground only returns true or false, so unboxing never meets null.
	     			if (result)
	     			{
	     				_createRoutine(settings);
	     			}
	     			else
	     			{
	     				_createError();		
	     			}
	     		}    		    		
	     	}
	     	
	     	// Starting WS call
	     	new RetrieveConUrlsTask().execute();
        }
	}

	
	// Functions
    private void _createError()
    {
		// No dialog is built for an activity that is already finishing.
		if (!BrowserActivity.this.isFinishing())
		{
			// Apri un dialog box personalizzato finestra-alert
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.TIT_INFO));
			builder.setMessage(getString(R.string.MSG_CONNECTION));
		   	// The dialog cannot be dismissed with back, so OK is the only way out, and it closes
		   	// the activity.
		   	builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					BrowserActivity.this.finish();
				}
			});
	
			AlertDialog alert = builder.create();
			alert.show();
		}    		
    }
    
    /**
     * Runs on the UI thread after the URLs are saved. It starts the background calls before
     * loading the page, so the user name may arrive before or after the page finishes.
     */
    @SuppressLint("SetJavaScriptEnabled") private void _createRoutine(SharedPreferences settings)
    {
		String Urls;

		// salva informazioni ed esegue chiamata una tantum
		sendJsonData(settings.getString("CONFUsername", ""), settings.getString("CONFPassword", ""), settings.getString("CONFWSURL", ""));
		
		// Browser
		// controlla dove andare
		Urls = getIntent().getStringExtra("urlDoc");
		// A non-empty urlDoc extra wins over the login page; onPageFinished keeps rewriting that
		// extra with the last loaded page.
		if (Urls == null || Urls.length() < 1)
		{
			Urls = settings.getString("CONFURL", "");
		}
		
		myBrowser = (WebView) this.findViewById(R.id.mainBrowser);
		myBrowser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myBrowser.getSettings().setLoadsImagesAutomatically(true);
		myBrowser.getSettings().setDomStorageEnabled(true);
		myBrowser.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myBrowser.getSettings().setAppCachePath("");
		myBrowser.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB
		// JavaScript is needed for the portal pages and for their alert dialogs, which the chrome
		// client handles.
		myBrowser.getSettings().setJavaScriptEnabled(true);
		myBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		myBrowser.getSettings().setSavePassword(false);
		myBrowser.getSettings().setBuiltInZoomControls(true);
		myBrowser.getSettings().setAppCacheEnabled(true);
		myBrowser.getSettings().setLoadWithOverviewMode(true);
		myBrowser.getSettings().setUseWideViewPort(true);

		myBrowser.setWebViewClient(new WebViewClient()
		{
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				new AlertDialog.Builder(view.getContext()).setTitle("javaScript dialog").setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				}).setCancelable(false).create().show();

				return true;
			};

			@Override public boolean shouldOverrideUrlLoading(WebView wView, String url)
			{
				// Every link is loaded in this same WebView. Returning true stops the system from
				// passing it to another app, and the bar is hidden again by onProgressChanged.
				myProgressBar.setVisibility(View.VISIBLE);
				wView.loadUrl(url);
				return true;
			}

			@Override public void onPageFinished(WebView webView, String url)
			{
				// salta indietro
				if (Back)
				{
					// Cleared before reloading, so the reload's own onPageFinished does not
					// trigger another reload.
					Back = false;
					// Reloads the page that goBack restored, so it is fetched again rather than
					// shown as it was.
					webView.loadUrl(url);
				}

				// link a un documento: apre la pagina di download
				if (url.indexOf(_CONFIG.DOC_TAG) > 0)
				{
					// A URL containing _CONFIG.DOC_TAG at any position after index 0 counts as a
					// document. Loading stops and DocumentDowloadActivity receives the URL.
					webView.stopLoading();

					Intent myIntent = new Intent(webView.getContext(), DocumentDowloadActivity.class);
					myIntent.putExtra("urlDoc", url);
					startActivityForResult(myIntent, 0);
				}
				else
				{
					// Other pages are recorded in this activity's intent as urlDoc, the same extra
					// _createRoutine reads.
					getIntent().putExtra("urlDoc", url);
				}
			}
		});

		myBrowser.setWebChromeClient(new WebChromeClient()
		{
			// Shows the page's alert() text in a native dialog. result.confirm() on OK lets the
			// page script continue, and returning true tells the WebView the alert is handled.
			@Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				new AlertDialog.Builder(view.getContext()).setTitle("javaScript dialog").setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				}).setCancelable(false).create().show();

				return true;
			};

			@Override public void onProgressChanged(WebView view, int progress)
			{
				// The bar shown at each load start is hidden only when progress reaches 100.
				if (progress == 100)
					myProgressBar.setVisibility(View.INVISIBLE);
			}
		});

		// A URL containing ASPX_DEFAULT after index 0 is treated as the login page and is loaded
		// with a form POST instead of a GET.
		if (Urls.indexOf(_CONFIG.ASPX_DEFAULT) > 0)
		{
			// Without a QRCODE extra the QR field is sent as "0".
			String QR = "0";
			if (getIntent().getStringExtra("QRCODE") != null)
			{
				QR = getIntent().getStringExtra("QRCODE");
			}

			// credenziali e QR code inviati in POST alla pagina di login, codificati come form
			String postData = _CONFIG.ASPX_POST_SUF + "=" + Uri.encode(settings.getString("CONFUsername", "") + "|" + settings.getString("CONFPassword", "") + "|" + QR + "|1");

			myProgressBar.setVisibility(View.VISIBLE);
			// For user a, password b and no QR code, the body is ASPX_POST_SUF followed by
			// "=a%7Cb%7C0%7C1", because Uri.encode escapes each "|".
			myBrowser.postUrl(Urls, postData.getBytes());
		}
		else
		{
			// STANDARD
			myProgressBar.setVisibility(View.VISIBLE);
			// Any other URL, such as a document page passed in urlDoc, is loaded with a plain GET.
			myBrowser.loadUrl(Urls);
		}
    } 
	
    // 	Standard Click Button
	public void btnHome_FonClick(View v)
	{
		// Closes this activity and returns to the one that started it.
		finish();
	}

	public void btnDoc_FonClick(View v)
	{
		// Opens the document list; request code 0 is shared by every launch in this class.
		Intent myIntent = new Intent(v.getContext(), DocumentListActivity.class);
		startActivityForResult(myIntent, 0);
	}    

	public void btnHistory_FonClick(View v)
	{
		// Opens the QR code list with the same request code 0.
		Intent myIntent = new Intent(v.getContext(), QRCodeListActivity.class);
		startActivityForResult(myIntent, 0);
	}

	// Thread e variabili 
	protected void sendJsonData(final String usrn, final String pwd, final String urlws)
	{
		// Two separate calls run one after the other, first the user name and then the dictionary.
		// Each has its own try, so a failure in the first does not stop the second.
		Thread t = new Thread()
		{
			// The message only wakes mHandler; the thread object placed in obj is never read.
			Message msg = null;
			
            @Override public void run()
    		{
            	HttpsURLConnection conn = null;
            	JSONObject json;
              
            	try
                {
                	// NOTA: getUser
                	URL url = new URL(urlws + "GetUserNamePostByOrgComm");
                	System.out.println("DEBUG: URL " + urlws + "GetUserNamePostByOrgComm");
                                	
                    json = new JSONObject();                                    
                    // The credentials and a fixed orgcommid are sent in the JSON body.
                    json.put("username", usrn);
                    json.put("password", pwd);
                    json.put("orgcommid", "0232");
                    
                	conn = httpsPostConnection(url, json);
                	if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                	{                
                		InputStream in = conn.getInputStream();
                		
                		String streamStr = Shared.convertStreamToString(in);
                		JSONObject json1 = new JSONObject(streamStr);
                		
                		in.close();
                		
                		// Stored in the shared field before the message is sent, so handleMessage
                		// finds it set.
                		WS_Return_Name = json1.getString("GetUserNamePostByOrgCommResult");                		
                		msg = new Message(); msg.obj = this;
                		mHandler.sendMessage(msg);
                	}
                	else
                	{
    					System.out.println("DEBUG: HttpResult " + conn.getResponseMessage());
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

            	// Reset so that if the second URL fails to build, its finally block does not
            	// disconnect the first connection again.
            	conn = null;
            	
                // NOTA: getDictionary
            	DatabaseHelper db;
            	
                try
                {
                	// Uses CONFWSURL, the service URL saved by RetrieveConUrlsTask.
                	URL url = new URL(urlws + "GetDizionarioPostByOrgComm");
                	System.out.println("DEBUG: URL " + urlws + "GetDizionarioPostByOrgComm");
                	
                    json = new JSONObject();                                    
                    SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
                    
                    // The date of the last successful dictionary download. On first run it is
                    // null, and JSONObject.put with null leaves the key out, so only orgcommid is
                    // sent.
                    json.put("DictionaryDate", settings.getString("DICTIONARYDATE", null));
                    json.put("orgcommid", "0232");
                    
                    conn = httpsPostConnection(url, json);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                	{
                        InputStream in = conn.getInputStream();

                        String streamStr = Shared.convertStreamToString(in);
                        JSONObject json1 = new JSONObject(streamStr);

                        in.close();
                        
                        // Dictionary
                        JSONArray jsonarray = json1.getJSONArray("GetDizionarioPostByOrgCommResult");
                        
                        // Save to DB
                        db = new DatabaseHelper(activity.getApplicationContext());
                        // The returned array is handed to the database helper.
                        db.DictionarySave(jsonarray);
                    	
                    	// save date of dictionary
                    	SharedPreferences.Editor ed = settings.edit(); 
                    	// The date is saved only after a successful save, as two-digit day and
                    	// month and four-digit year separated by slashes, in the device locale.
                    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    	ed.putString("DICTIONARYDATE", sdf.format(new Date()));
                     	ed.commit();
                	}
                    else
                	{
    					System.out.println("DEBUG: HttpResult " + conn.getResponseMessage());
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
    		}
            
    	};
    	
        // The thread is not kept or joined; nothing waits for its results.
        t.start();
	}

	// BACK BUTTON
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is taken over only when the WebView exists and has history. Otherwise the default
		// handling runs, which closes the activity.
		if ((myBrowser != null) && (keyCode == KeyEvent.KEYCODE_BACK) && myBrowser.canGoBack())
		{
			// direi di tornare indietro
			myBrowser.goBack();
			// Set after goBack is requested, so the page goBack restores triggers the reload in
			// onPageFinished.
			Back = true;
			
			return true;
		}
		else
		{
			// se non è possibile tornare indietro allora chiudo l'attività
			return super.onKeyDown(keyCode, event);
		}
	}
	
	// HELPER
    private HttpsURLConnection httpsPostConnection(URL url, JSONObject json) throws IOException
    {
       	// The cast requires an https URL; any other scheme makes the cast fail.
       	HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // Both the connect and read waits are limited to 10 seconds.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
		// The body is the JSON text encoded as UTF-8.
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
     		
		try {
		// Writing and closing the body sends the request; the caller then reads the status with
		// getResponseCode.
		conn.connect();
		
		DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
        
        dataOut.write(json.toString().getBytes("UTF-8"));
        dataOut.flush();
        dataOut.close();
		} catch (IOException e) {
			conn.disconnect(); // the caller never gets the connection to disconnect it
			throw e;
		}
        
        // The caller owns the returned connection and must disconnect it.
        return(conn);
    }
}
