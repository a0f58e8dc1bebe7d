/*
 * Checks an activity's runtime permissions and, at the first one not granted, asks the system for
 * the whole array under the caller's request code. One lazily created instance is shared through
 * the companion. The user's answer arrives later in the activity's permission-result callback, not
 * through this return value.
 */
package com.Melvelin

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionManager private constructor(){

    /**
     * Returns true when the array is null, empty or fully granted. Otherwise it requests every
     * entry once, granted ones included, and returns false, even though the user may still grant
     * them.
     */
    fun checkPermission(activity: Activity, permissionRequests: Array<String>?, requestCode: Int): Boolean {
        if (permissionRequests != null) {
            for (permission in permissionRequests) {
                if (ContextCompat.checkSelfPermission(
                        activity, permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity, permissionRequests, requestCode
                    )
                    return false
                }
            }
        }
        return true
    }

    companion object {

        const val CAMERA_PERMISSION = 1

        val instance: PermissionManager by lazy {PermissionManager()}
    }
}
