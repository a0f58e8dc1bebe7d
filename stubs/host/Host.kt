// The phone's part of the host (Robolectric runs the app here): what a phone gives every app before
// it starts, for the tests and the start alike. Not app code.
package host

import android.Manifest
import android.provider.Settings
import backend.Backend
import com.squareup.picasso.Picasso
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
        // Picasso's threads outlive a test, and Robolectric clears their queues between tests, which
        // can leave its statistics thread dead; so each test gets a Picasso of its own. The old one
        // is left idle: its shutdown would unregister a receiver from the previous test's app.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        return backend
    }
}
