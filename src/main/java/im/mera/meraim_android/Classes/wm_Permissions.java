/*
 * Wraps runtime-permission checks for an Activity: check_permission reports whether a permission
 * is granted, and add_permission collects missing ones into a caller's list for a later request.
 */
package im.mera.meraim_android.Classes;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

public class wm_Permissions
{
    /**
     * Returns false only when the permission is missing and no rationale should be shown; a
     * granted permission is never added to the list.
     */
    public static boolean add_permission(Activity _activity, List<String> permissionsList, String permission)
    {
        if (ContextCompat.checkSelfPermission(_activity, permission) != PackageManager.PERMISSION_GRANTED)
        { // Check for permissions
            // Add the permission
            if(permissionsList != null)
            {
                permissionsList.add(permission);
            }
            if (!ActivityCompat.shouldShowRequestPermissionRationale(_activity, permission))
            {
                return false;
            }

            return true;
        }

        return true;
    }
    public static boolean check_permission(Activity _activity, String _permission)
    {
        int result = ContextCompat.checkSelfPermission(_activity, _permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
