// The phone's part of the host (Robolectric runs the app here): what a phone gives every app before
// it starts, for the tests and the start alike. Not app code.
package host

import android.Manifest
import android.provider.Settings
import backend.Backend
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    const val DEVICE_ID = "a1b2c3d4e5f60789"

    /** Starts the backend replacement from its seed and readies the phone; returns the backend. */
    fun setUp(): Backend {
        // On a phone Retrofit calls back on the main thread; it looks for this VM name to do so.
        System.setProperty("java.vm.name", "Dalvik")
        val backend = Backend.start()
        backend.reset()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // Robolectric creates manifest providers lazily; Picasso.get() needs its provider created.
        app.contentResolver.acquireContentProviderClient("com.Melvelin.com.squareup.picasso")!!.close()
        return backend
    }
}
