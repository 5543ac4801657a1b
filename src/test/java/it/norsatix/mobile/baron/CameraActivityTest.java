/*
 * Robolectric tests of CameraActivity on the shadow Camera. The camera permission is granted, the
 * activity is built, and the preview is started by calling CameraPreview.surfaceCreated by hand.
 * Synthetic frames are then fed through invokePreviewCallback. Results are checked in the
 * database, in the model dialog's text, in started intents and through the lifecycle.
 */
package it.norsatix.mobile.baron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjCode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	private CameraActivity open() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		return Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	/**
	 * Reads the newest scan date's codes. selectAllQRbyData orders by ID DESC, so index 0 is the
	 * latest code and n counts every code saved today.
	 */
	private void saved(CameraActivity a, int n, String code) {
		DatabaseHelper db = new DatabaseHelper(a);
		List<ObjCode> c = db.selectAllQRbyData(db.selectAllCode().get(0));
		assertEquals(n, c.size());
		assertEquals(code, c.get(0).getCode());
	}

	/**
	 * The message is MSG_MODEL formatted with the code. Idling the main looper after the click
	 * runs what the click posted, such as restarting the preview or starting an activity, before
	 * the caller asserts.
	 */
	private void model(CameraActivity a, String code, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.MSG_MODEL, code), shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test // scan a QR frame: saved, shown, Back scans again, OK opens the model
	public void scan() throws Exception {
		CameraActivity a = open();
		a.getSharedPreferences("BaronPrefsFile", 0).edit().putString("CONFURL", "https://localhost/p").commit();
		CameraPreview p = (CameraPreview) ((FrameLayout) a.findViewById(R.id.cameraPreview)).getChildAt(0);
		// Invoked by hand so that startPreview sets the preview callback, starts the preview and
		// requests auto-focus.
		p.surfaceCreated(p.getHolder());
		Camera cam = ReflectionHelpers.getField(a, "mCamera");
		assertTrue(shadowOf(cam).isPreviewing());
		Camera.Size s = cam.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode("M-42", BarcodeFormat.QR_CODE, 200, 200);
		// Size of a YUV 4:2:0 frame: width*height luma bytes plus half as many for chroma, e.g.
		// 640x480 gives 307200 + 153600 = 460800. Only the luma plane is filled. A set QR module
		// becomes 0 (black) and everything else 255, with the 200x200 code in the top-left corner.
		byte[] f = new byte[s.width * s.height * 3 / 2];
		for (int y = 0; y < s.height; y++)
			for (int x = 0; x < s.width; x++)
				f[y * s.width + x] = (byte) (x < 200 && y < 200 && m.get(x, y) ? 0 : 255);
		shadowOf(cam).invokePreviewCallback(f);
		// After a successful decode the activity stops the preview until the dialog is answered.
		assertFalse(shadowOf(cam).isPreviewing());
		saved(a, 1, "M-42");
		// Back (negative) restarts the preview, so the same frame scans again and saves a second
		// row.
		model(a, "M-42", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(cam).isPreviewing());
		shadowOf(cam).invokePreviewCallback(f);
		saved(a, 2, "M-42");
		model(a, "M-42", AlertDialog.BUTTON_POSITIVE);
		// OK starts BrowserActivity with the stored CONFURL as urlDoc and the code as QRCODE.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("https://localhost/p", i.getStringExtra("urlDoc"));
		assertEquals("M-42", i.getStringExtra("QRCODE"));
	}

	@Test // typed code: empty does nothing, a code is saved and shown; Next and Back
	public void typed() {
		CameraActivity a = open();
		a.findViewById(R.id.btn_scanQRcode).performClick();
		// An empty field raises no dialog; none has been shown in this test yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) a.findViewById(R.id.txt_scanQRcode)).setText("T-7");
		a.findViewById(R.id.btn_scanQRcode).performClick();
		saved(a, 1, "T-7");
		model(a, "T-7", AlertDialog.BUTTON_NEGATIVE);
		a.findViewById(R.id.bnt_H_Next).performClick();
		assertEquals(QRCodeListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.bnt_H_Back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test // leaving the screen releases the camera; coming back opens it again and previews
	public void resume() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
		// A full stop and restart cycle. After resume a camera is open again, and the frame holds
		// exactly one CameraPreview, so the old view was replaced rather than joined by a new one.
		c.pause().stop().restart().start().resume();
		Camera cam = ReflectionHelpers.getField(c.get(), "mCamera");
		assertNotNull(cam);
		FrameLayout f = c.get().findViewById(R.id.cameraPreview);
		assertEquals(1, f.getChildCount());
		CameraPreview p = (CameraPreview) f.getChildAt(0);
		p.surfaceCreated(p.getHolder());
		assertTrue(shadowOf(cam).isPreviewing());
	}

	@Test // CAMERA refused: the screen closes
	public void refused() {
		// No permission is granted here, so the result is delivered by hand. A DENIED answer to
		// PERMISSION_REQUEST_CODE finishes the screen.
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		a.onRequestPermissionsResult(CameraActivity.PERMISSION_REQUEST_CODE, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(a.isFinishing());
	}
}
