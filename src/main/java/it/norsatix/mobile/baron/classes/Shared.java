package it.norsatix.mobile.baron.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Shared {

	/**
	 * True when there is an active, connected network.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no default network at all.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Reads the whole stream as UTF-8 text; the caller closes the stream.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		// All bytes are gathered before decoding, so a multi-byte character split across two
		// 4096-byte reads still decodes whole.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	/**
	 * The text of the asset fileName; an asset that cannot be read gives "" (and a log line).
	 */
	public static String ReadFromfile(String fileName, Context context) {
		// The stream is closed even when reading fails.
		try (InputStream is = context.getAssets().open(fileName)) {
			return convertStreamToString(is);
		} catch (IOException e) {
			Log.e("BARON", "asset " + fileName + " not read", e);
			return "";
		}
	}

	/**
	 * Copies src over dst.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		// FileOutputStream creates or truncates dst; its directory must exist, and a failure
		// midway leaves a partial dst.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		}
	}
}
