/*
 * Scans barcodes from the camera preview with the ZBar library, or takes a code typed by hand,
 * records each code through DatabaseHelper and asks whether to open it in BrowserActivity. Camera
 * setup waits until the camera permission is settled: onCreate builds the header, then finishLoad
 * opens the camera, configures the scanner and attaches a CameraPreview that feeds frames to
 * previewCb. previewCb, the autofocus pair doAutoFocus and autoFocusCB, and the dialog buttons
 * share the previewing and barcodeScanned flags to stop and restart scanning. onPause releases the
 * camera and onResume rebuilds the preview through finishLoad.
 */
package it.norsatix.mobile.baron;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.DatabaseHelper;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {
    static {
        // Loads the native iconv library when the class is first initialised, before finishLoad
        // creates any ZBar scanner.
        System.loadLibrary("iconv");
    }

	// QRCODE
    private Camera mCamera;
    /**
     * Preview view added to the cameraPreview layout; onResume treats a non-null mPreview together
     * with a null mCamera as the sign that onPause released the camera and the preview must be
     * rebuilt.
     */
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    ImageScanner scanner;

    /**
     * Set when a code is decoded and also in onPause; the dialog's Back button restarts the
     * preview only while this is true, and clears it when it does.
     */
    private boolean barcodeScanned = false;
    /**
     * Guards the autofocus loop: doAutoFocus calls the camera only while this is true, and it is
     * cleared before the preview stops or the camera is released, so a queued doAutoFocus skips
     * the camera call.
     */
    private boolean previewing = true;

    private DatabaseHelper db;
    
    TextView myTitle; 
    Button nextBut,backBut;


    /**
     * Runs on the main thread, where finishLoad created autoFocusHandler; together with
     * autoFocusCB it forms a loop that requests focus again 500 ms after each attempt ends, for as
     * long as previewing stays true.
     */
    private Runnable doAutoFocus = new Runnable() {
            public void run() {
				try {
	                if (previewing) 
	                	mCamera.autoFocus(autoFocusCB);
				} catch (Exception e) {
					Log.e("BARON", e.getMessage());
				}
            }
    };

    /**
     * Each frame is wrapped as a Y800 (8-bit greyscale) image of the current preview size, so the
     * scanner reads width times height luminance bytes from the buffer, for example 307200 bytes
     * for a 640x480 preview.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() 
    {
            public void onPreviewFrame(byte[] data, Camera camera) 
            {
				try {
					Camera.Parameters parameters = camera.getParameters();
	                Camera.Size size = parameters.getPreviewSize();
	
	                Image barcode = new Image(size.width, size.height, "Y800");
	                barcode.setData(data);
	
	                int result = scanner.scanImage(barcode);
	
	                // scanImage returns the number of symbols found; on any hit the frame callback
	                // is detached and the preview stopped, so no further frames are decoded while
	                // the dialog is open, and only the first symbol is passed to QrFound.
	                if (result != 0) 
	                {
	                        previewing = false;
	                        mCamera.setPreviewCallback(null);
	                        mCamera.stopPreview();
	
	                        SymbolSet syms = scanner.getResults();
	                        for (Symbol sym : syms) 
	                        {
	                        	barcodeScanned = true;
	                        	QrFound(sym.getData());
	                        	break; // un solo codice per scansione
	                        	}
	                }
				} catch (Exception e) {
					Log.e("BARON", e.getMessage());
				}
            }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() 
    {
            // Called when each autofocus attempt ends, whether it succeeded or not; the next
            // attempt is scheduled rather than started at once, which spaces the attempts 500 ms
            // apart.
            public void onAutoFocus(boolean success, Camera camera) 
            {
				try {
	                autoFocusHandler.postDelayed(doAutoFocus, 500L);
				} catch (Exception e) {
					Log.e("BARON", e.getMessage());
				}
            }
    };
    
	public static final int PERMISSION_REQUEST_CODE = 98;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);    
        
		// When this returns false, loading continues at the end of onCreate; when true, camera
		// setup waits for onRequestPermissionsResult to call finishLoad.
		boolean reqSent = AndroidPermissions.requestAndroidPermission(this, Manifest.permission.CAMERA, PERMISSION_REQUEST_CODE);

		try {
			setContentView(R.layout.qr);
			// Imposto la visualizzazione standard
	       	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	        myTitle = (TextView) findViewById(R.id.txt_H_Title);
	        myTitle.setText(getString(R.string.TIT_QR));
	        
	        nextBut = (Button) findViewById(R.id.bnt_H_Next);
	        nextBut.setText(getString(R.string.BTN_HISTORY));
	        
	        backBut = (Button) findViewById(R.id.bnt_H_Back);
	        backBut.setText(getString(R.string.BTN_BACK));

	        if (!reqSent) {
				finishLoad();
	        }
		} catch (Exception e) {
			Log.e("BARON", e.getMessage());
		}
    }
    
    @Override
	public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (permsRequestCode) {
			case PERMISSION_REQUEST_CODE:
				// Any denied entry closes the activity; an empty result array contains no denial,
				// so it also leads to finishLoad.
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

	/**
	 * Creates the handler, camera, scanner and preview afresh each time; it runs once after the
	 * permission is settled and again from onResume after each release, so no earlier instance is
	 * reused.
	 */
	private void finishLoad()
	{
        try {
			autoFocusHandler = new Handler();
			mCamera = getCameraInstance();
			
			/* Instance barcode scanner */
			scanner = new ImageScanner();
			// Symbology 0 applies the setting to all symbologies; a density of 3 makes the scanner
			// read every third line in each direction instead of every line.
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);
			
			mPreview = new CameraPreview(CameraActivity.this, mCamera, previewCb, autoFocusCB);
			FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
			preview.addView(mPreview);
		} catch (Exception e) {
			Log.e("BARON", e.getMessage());
		}        
	}
	

	@Override
    public void onPause() 
    {
        super.onPause();
		try {
	        // Marking a scan as done means that, once the camera is reopened, the dialog's Back
	        // button takes its restart path.
	        barcodeScanned = true;
	        releaseCamera();
		} catch (Exception e) {
			Log.e("BARON", e.getMessage());
		}
    }
	
	/* Riapre la videocamera rilasciata in onPause */
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds only when a preview already exists and the camera was released; on the first
		// resume after onCreate mPreview is still null, so setup stays with onCreate or the
		// permission callback. The old view is removed first so two previews are not stacked in
		// the layout.
		if (mPreview != null && mCamera == null) {
			((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
			previewing = true;
			finishLoad();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	/* Inizializzo la videocamera */
	public static Camera getCameraInstance()
	{
	    Camera c = null;
	    try 
	    {
	            // If open fails, c stays null; if the barcode scene mode is rejected after open,
	            // the exception is logged and the open camera is returned without that setting.
	            c = Camera.open();
	            Camera.Parameters param = c.getParameters();
	            param.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
	            c.setParameters(param);
	    } 
	    catch (Exception e)
	    {
			Log.e("BARON", e.getMessage());
	    }
	    
	    return c;

	}
	
	private void releaseCamera() 
	{
		try {
	        if (mCamera != null) 
	        {
	                // Cleared before release so a queued doAutoFocus skips the camera; mCamera is
	                // then set to null so onResume knows to reopen it.
	                previewing = false;
	                mCamera.setPreviewCallback(null);
	                mCamera.release();
	                mCamera = null;  
	
	        }
		} catch (Exception e) {
			Log.e("BARON", e.getMessage());
		}
	}

    protected void QrFound(final String QR)
    {
		try {
	        // Every call, from a scan or from typed text, records the code before the dialog
	        // appears, whichever button is chosen afterwards.
	        db = new DatabaseHelper(getApplicationContext());
	        
	        db.InsertQR(QR, "QUI");
	
	           //creo un dialog con le informazioni presenti nel QR
	           AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CameraActivity.this);
	
	         
	           // set dialog message
	           alertDialogBuilder.setTitle(getBaseContext().getString(R.string.TIT_INFO));
	           alertDialogBuilder.setMessage(String.format(getBaseContext().getString(R.string.MSG_MODEL), QR));
	           alertDialogBuilder
	             .setCancelable(false)
	             .setPositiveButton(getBaseContext().getString(R.string.BTN_OK),new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog,int id) {                     
	            	   // OK passes the CONFURL preference (empty when unset) and the code to
	            	   // BrowserActivity; the camera preview stays stopped.
	            	   SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);
	            	   Intent myIntent = new Intent(getBaseContext(), BrowserActivity.class);
	            	   myIntent.putExtra("urlDoc", settings.getString("CONFURL", ""));
	            	   myIntent.putExtra("QRCODE", QR);
	            	   startActivityForResult(myIntent, 0);
	             }
	           });
	           alertDialogBuilder.setNegativeButton(getBaseContext().getString(R.string.BTN_BACK),new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog,int id) {
	                 // A typed code leaves barcodeScanned unchanged, so after manual entry this
	                 // does nothing; after a scan it reattaches the frame callback, restarts the
	                 // preview and restarts the autofocus loop, or, with no camera, only sets
	                 // previewing.
	                 if (barcodeScanned) 
	                 {
	                         barcodeScanned = false;
	                         if (mCamera != null)
	                         {
		                         mCamera.setPreviewCallback(previewCb);
		                         mCamera.startPreview();
		                         previewing = true;
		                         mCamera.autoFocus(autoFocusCB);
	                         }
	                         else
	                         {
	                        	 previewing = true;
	                         }
	                 }
	               }
	                 
	               });
	         
	           // create alert dialog
	           AlertDialog alertDialog = alertDialogBuilder.create();
	           
	           // show it
	           alertDialog.show();
		} catch (Exception e) {
			Log.e("BARON", e.getMessage());
		}
    }


    /**
     * Gestione click sul tasto indietro
     * @param v
     */
    public void btnBack_HonClick(View v)
    {
		finish();
    }

    /**
     * Gestione click sul tasto accetta: usa il codice inserito a mano
     * @param v
     */
    public void btnAccetta_onClick(View v)
    {
		try {
			EditText txt = (EditText) findViewById(R.id.txt_scanQRcode);
			String QR = txt.getText().toString();
			
			// Empty input is ignored; any other text takes the same path as a scanned code.
			if (QR != null && !QR.equals(""))
			{
				QrFound(QR);
			}
		} catch (Exception e) {
			Log.e("BARON", e.getMessage());
		}

    }
    
    /**
     * Gestione click sul tasto avanti: apre lo storico dei QR
     * @param v
     */
    public void btnNext_HonClick(View v)
    {
		try {
			Intent myIntent = new Intent(getBaseContext(), QRCodeListActivity.class);
			startActivityForResult(myIntent, 0);
		} catch (Exception e) {
			Log.e("BARON", e.getMessage());
		}
    }
}
