/*
 * Downloads a document described by the urlDoc extra and shows the download's progress. The file
 * is kept as a temporary file on external storage, opened as a PDF, and can then be saved
 * permanently and recorded in the database. After the storage permission is settled, finishLoad
 * passes the link to loadDocumentfromLink, which parses the document fields into Documento and
 * starts DownloadFileAsync. The task writes the temporary file, sets PDFfileUrl and opens the
 * viewer; the save and next buttons later copy that file to its final name, and back deletes it.
 * Documento, PDFfileUrl and lenghtOfFile are the state shared by the parse, the download and the
 * buttons.
 */
package it.norsatix.mobile.baron;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjDoc;
import it.norsatix.mobile.baron.classes.ObjFamily;
import it.norsatix.mobile.baron.classes.Shared;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class DocumentDowloadActivity extends Activity {

   // Progress Dialog
       public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
       private ProgressDialog mProgressDialog;
       String docUrl = "";
       /**
        * Stays Uri.EMPTY until a download or save builds a URI; btnOpen_Doc_onClick compares
        * against this same instance to decide whether there is anything to open.
        */
       Uri PDFfileUrl = Uri.EMPTY;
		public static final int PERMISSION_REQUEST_CODE = 97;

       /**
        * Built by loadDocumentfromLink from the link; the save buttons take the final file name
        * from it and btnSave_Doc_onClick records it in the database.
        */
       ObjDoc Documento;
       ObjFamily Famiglia;
       
       /**
        * Size in bytes declared in the link, used as the denominator of the progress percentage; 0
        * turns progress updates off.
        */
       int lenghtOfFile =0;

       private DatabaseHelper db;
       
       TextView myTitle; 
       Button nextBut,backBut;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			// When this returns false, the download starts at the end of onCreate; when true, it
			// waits for onRequestPermissionsResult.
			boolean reqSent = AndroidPermissions.requestAndroidPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE); 
			
			setContentView(R.layout.document);
			
			docUrl = getIntent().getStringExtra("urlDoc");
			db = new DatabaseHelper(getApplicationContext());
			
	        myTitle = (TextView) findViewById(R.id.txt_H_Title);
	        myTitle.setText(getString(R.string.TIT_DOC));
	        
	        nextBut = (Button) findViewById(R.id.bnt_H_Next);
	        nextBut.setText(getString(R.string.BTN_SAVE));
	        nextBut.setVisibility(View.INVISIBLE);
	        
	        backBut = (Button) findViewById(R.id.bnt_H_Back);
	        backBut.setText(getString(R.string.BTN_BACK));
			
			if (!reqSent) {
				finishLoad();
	        }
			
		} catch (Exception e) {
		  e.printStackTrace();
		}
	}
	

    @Override
	public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (permsRequestCode) {
			case PERMISSION_REQUEST_CODE:
				// Any denied entry closes the activity before anything is downloaded.
				for (int i : grantResults) {
					if (i == PackageManager.PERMISSION_DENIED) {
						finish();
						return;
					}
	            }
				
				finishLoad();
				break;
		}
	}

	private void finishLoad() {
		try {
			loadDocumentfromLink(docUrl);
		} catch (Exception e) {
		  e.printStackTrace();
		}

	}
    
    /**
     * Gestione click sul tasto indietro di sistema
     */
    @Override
    public void onBackPressed() {
    	// super.onBackPressed finishes the activity, but the call after it still runs and removes
    	// the temporary file.
    	super.onBackPressed();
		btnBack_HonClick(null);
    }

    /**
     * Gestione click sul tasto indietro
     * @param v
     */
    public void btnBack_HonClick(View v)
    {
		// Deletes only the temporary download; a copy already saved under DOC_DIR is kept.
		File file = new File(Environment.getExternalStorageDirectory().toString() +_CONFIG.DOC_DIR_TEMP,_CONFIG.DOC_TEMP_NAME);
    	if (file.exists()) file.delete();
    	
		finish();
    }
    
    /**
     * Gestione click sul tasto avanti: salva il file temporaneo e chiude
     * @param v
     * @throws IOException 
     */
    public void btnNext_HonClick(View v) throws IOException
    {
		File filetemp = new File(Environment.getExternalStorageDirectory().toString() +_CONFIG.DOC_DIR_TEMP,_CONFIG.DOC_TEMP_NAME);
		// Unlike btnSave_Doc_onClick, this copies the temporary file to its final name without
		// adding a database record.
		File file = new  File (Environment.getExternalStorageDirectory().toString() + _CONFIG.DOC_DIR, Documento.getFilename()); //nomefile
	
		if (filetemp.exists())
		{
			Shared.copyFile(filetemp, file);
			filetemp.delete();
		}
	
		finish();

    }


    public void btnOpen_Doc_onClick(View v)
    {
		if (PDFfileUrl != Uri.EMPTY)
			viewPdf(PDFfileUrl);
	
    }

    public void btnSave_Doc_onClick(View v) throws IOException
    {
		File filetemp = new File(Environment.getExternalStorageDirectory().toString() +_CONFIG.DOC_DIR_TEMP,_CONFIG.DOC_TEMP_NAME);
		File file = new  File(Environment.getExternalStorageDirectory().toString() + _CONFIG.DOC_DIR, Documento.getFilename()); //nomefile

		Uri path;
		
		// Before Android N a file URI is enough; from N on, a file URI handed to another app
		// raises FileUriExposedException, so a FileProvider content URI under the package name
		// plus .provider authority is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { 
			path = Uri.fromFile(file);
	    }
	    else {
	    	path = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
	    }
	    
		// PDFfileUrl now points at the saved copy, so the open button shows that copy and not the
		// temporary file, which is deleted next.
		if (path != null)
			PDFfileUrl = path;
		
		// With no temporary file, as after a failed download or a second save, nothing is copied
		// and the existence check below picks the message.
		if (filetemp.exists())
		{
			 Shared.copyFile(filetemp, file);
			 filetemp.delete();
		}
			
		// The existence check keeps a failed download from being recorded, and ExistDoc keeps a
		// repeated save from inserting the document again.
		if (file.exists() && !db.ExistDoc(Documento))	// nulla da registrare se il download è fallito
			db.InsertDocument(Documento);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DocumentDowloadActivity.this);
		alertDialogBuilder.setTitle(getString(R.string.TIT_INFO));
		alertDialogBuilder.setMessage(getString(file.exists() ? R.string.MSG_SAVED : R.string.MSG_DOCNOTFOUND));
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(getString(R.string.BTN_OK),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {                     
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();           
		alertDialog.show();

    }
    
    protected void loadDocumentfromLink(final String Url)
    {
    	// Wrapped in runOnUiThread because AsyncTask.execute must be called from the main thread;
    	// onCreate and the permission callback already run there, so the Runnable executes at once
    	// and any parse exception reaches the catch in finishLoad.
    	Runnable t = new Runnable() {
  	      public void run() {

  	    	  // The part after DOC_TAG must hold at least eight slash-separated fields: iddoc,
  	    	  // iddocclass, descdoc, matricola, modello, estensione, dimensioni and url, with
  	    	  // descdoc, matricola and modello percent-decoded. For example
  	    	  // 123/4/Manual%20A/SN1/M2/pdf/2048/f.pdf gives iddoc 123, iddocclass 4, descdoc
  	    	  // Manual A, dimensioni 2048, url f.pdf and filename 123.pdf. Text after an eighth
  	    	  // slash is dropped, so url itself cannot contain a slash.
  	    	  String parameter = Url.split(_CONFIG.DOC_TAG)[1];
  	    		  String iddoc = parameter.split("/")[0];
  	    		  int iddocclass = Integer.parseInt(parameter.split("/")[1]);
  	    		  String descdoc = URLDecoder.decode(parameter.split("/")[2]);
  	    		  String matricola = URLDecoder.decode(parameter.split("/")[3]);
  	    		  String modello = URLDecoder.decode(parameter.split("/")[4]);
  	    		  String estensione = parameter.split("/")[5];
  	    		  int dimensioni = Integer.parseInt(parameter.split("/")[6]);
		  	      lenghtOfFile = dimensioni;
  	    		  String url = parameter.split("/")[7];
		  	      String filename = String.format("%s.%s", iddoc, estensione);
		  	      Documento = new ObjDoc(0,iddocclass,iddoc, descdoc, matricola, modello, estensione, filename, url, dimensioni,0); 
		  	      
		  	      SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
					// The download address is the CONFDWNURL preference (empty when unset)
					// followed by the relative path; spaces are replaced with %20 before the URL
					// is built.
					String urlString = settings.getString("CONFDWNURL","") + url;
  	    	  
		  	  new DownloadFileAsync().execute(urlString.replace(" ", "%20"));

  	      }
  	    };

  	    runOnUiThread(t);
	} 
    
  
	
    
    void viewPdf(Uri file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
    	try {
    		startActivity(intent);
    	} 
        catch(ActivityNotFoundException e) {
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DocumentDowloadActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.TIT_Error));
            alertDialogBuilder.setMessage(getString(R.string.MSG_APPNOTFOUND));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getString(R.string.BTN_OK),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                  
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
        			startActivity(intent);
              }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.BTN_NO),null);
      
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            
            // show it
            alertDialog.show();
        }
    }

	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
	
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    // Runs on the main thread before the download; the dialog cannot be cancelled, so the
		    // screen stays blocked until onPostExecute dismisses it.
		    mProgressDialog = new ProgressDialog(DocumentDowloadActivity.this);
		    mProgressDialog.setMessage(getString(R.string.MSG_DOWNLOAD));
		    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    mProgressDialog.setCancelable(false);
		    mProgressDialog.show();
		}
	
		@Override
		protected String doInBackground(String... aurl) {
		    int count;
	
		    try {
		        URL url = new URL(aurl[0]);
		        URLConnection conexion = url.openConnection();
		        conexion.connect();
	
		        // download the file
		        
		        //make a new directory to save file (if  not available)
		        File DocDirectory = new File(Environment.getExternalStorageDirectory().toString() + _CONFIG.DOC_DIR_TEMP);
		        // Creates the temporary directory if it is missing; any earlier temporary file is
		        // deleted below before writing.
		        DocDirectory.mkdirs();
		        
		        InputStream input = new BufferedInputStream(url.openStream());
		        File file = new  File(Environment.getExternalStorageDirectory().toString() + _CONFIG.DOC_DIR_TEMP,_CONFIG.DOC_TEMP_NAME); //nomefile
		        
		        if (file.exists()) file.delete();
		        
		        // Try-with-resources closes both streams even when reading or writing throws.
		        try (input; OutputStream output = new FileOutputStream(file)) { // chiusi anche in caso di errore
	
		        byte data[] = new byte[1024];
	
		        long total = 0;
	
		        // Copies in 1024-byte chunks; progress is total*100/lenghtOfFile, so 1024 of 2048
		        // bytes gives 50, and it can pass 100 if more bytes arrive than the link declared.
		        // Because total is a long, the multiplication does not overflow int for large
		        // files.
		        while ((count = input.read(data)) != -1) {
		            total += count;
		            // publishing the progress....
		            if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));
		            output.write(data, 0, count);
		        }
	
		        // flushing output
		        output.flush();
		        
		        // closing streams
		        output.close();
		        input.close();
		        }
		        
		        //try to open pdf
		        
		        Uri path;
		        
		        // Same URI choice as in btnSave_Doc_onClick, here for the temporary file.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { 
		  	        path = Uri.fromFile(file);
		  	    }
		  	    else {
		  	    	path = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
		  	    }
		
		        if (path != null)
		        {
		        	PDFfileUrl = path;
		        	// The viewer is started through runOnUiThread because this method runs on a
		        	// background thread and viewPdf may show a dialog.
		        	runOnUiThread(() -> viewPdf(path));
		      	}
		        
		    } catch (Exception e) {
				Log.e("BARON", "download failed", e); 
				// Any failure, including a connection error, removes the temporary file, so the
				// save buttons find nothing to copy and the save dialog reports the document as
				// not found.
				new File(Environment.getExternalStorageDirectory().toString() + _CONFIG.DOC_DIR_TEMP,_CONFIG.DOC_TEMP_NAME).delete(); // niente file parziali
		    }
	
		    return null;
	
		}
	
		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) { 
		
		     // setting progress percentage 
			 mProgressDialog.setProgress(Integer.parseInt(progress[0])); 
		
		}
	
		
		/**
		 * After completing background task Dismiss the progress dialog after the file was downloaded
		 * **/
		@Override
		protected void onPostExecute(String unused) {
		    // doInBackground catches every exception and returns null, so this runs after both
		    // success and failure and closes the progress dialog if it is still showing.
		    if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    	mProgressDialog.dismiss();
		    }
		}
	
	}
}
