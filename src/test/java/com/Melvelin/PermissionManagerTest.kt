/*
 * Checks PermissionManager.checkPermission. It returns true with no request when every listed
 * permission is granted. Otherwise it returns false and asks for the whole list under the given
 * request code.
 */
package com.Melvelin

import android.Manifest
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    @Test
    fun trueWhenAllAreGrantedElseRequestsThemAndReturnsFalse() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PermissionManager.instance
        // Only INTERNET is granted; CAMERA is left denied for the second call.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        assertTrue(manager.checkPermission(activity, arrayOf(Manifest.permission.INTERNET), PermissionManager.CAMERA_PERMISSION))
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        val both = arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA)
        assertFalse(manager.checkPermission(activity, both, PermissionManager.CAMERA_PERMISSION))
        val request = shadowOf(activity).lastRequestedPermission
        // The request holds both permissions, not just the missing one, in the order passed.
        assertEquals(both.toList(), request.requestedPermissions.toList())
        assertEquals(PermissionManager.CAMERA_PERMISSION, request.requestCode)
    }
}
