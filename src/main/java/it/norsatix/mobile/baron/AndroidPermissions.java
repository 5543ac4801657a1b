/*
 * Checks whether runtime permissions are granted and asks the user for them on Android 6.0 (API
 * level M) and later. Both request methods build an array of permission names and pass it to
 * hasPermissions. They start a system request only when at least one permission is missing. The
 * user's answer then comes back through the activity's onRequestPermissionsResult with the given
 * request code. On older API levels every check reports true and no request is made.
 */
package it.norsatix.mobile.baron;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class AndroidPermissions
{
    /**
     * The fixed set that requestAndroidPermissions asks for in one system request, including any
     * entries that are already granted.
     */
    private static String[] PERMISSION_LIST = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA
    };

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestAndroidPermissions(Activity act, int requestCode)
    {
        // The result tells the caller whether to wait for a permission callback: it is true only
        // when a request was actually sent.
        boolean requesting = false;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !hasPermissions(act, PERMISSION_LIST))
        {
            requesting = true;
            act.requestPermissions(PERMISSION_LIST, requestCode);
        }

        return(requesting);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestAndroidPermission(Activity act, String permission, int requestCode)
    {
        boolean requesting = false;
        // A one-element array lets the single permission go through the same array-based check and
        // request calls.
        String[] PERMISSIONS = { permission };

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !hasPermissions(act, PERMISSIONS))
        {
            requesting = true;
            act.requestPermissions(PERMISSIONS, requestCode);
        }

        return(requesting);
    }

    public static boolean hasPermissions(Context context, String... permissions)
    {
        boolean has_permissions = true;

        // A null context or a null array counts as granted, as does any device below API level M.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (context != null) && (permissions != null))
        {
            for (String permission : permissions)
            {
                // Stops at the first permission that is not granted; an empty array leaves the
                // result true.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    has_permissions = false;
                    break;
                }
            }
        }

        return(has_permissions);
    }
}
