package com.Melvelin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// What a user does on the phone, for the tests: tap, type, look, wait for the network.

val app get() = RuntimeEnvironment.getApplication()

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Runs the main looper until the condition holds, while the network answers (10 s at most). */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    idle()
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
        idle()
    }
}

fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.hint(id: Int) = findViewById<TextView>(id).hint.toString()

fun Activity.shown(id: Int) = findViewById<View>(id).isShown

fun Activity.count(listId: Int) = findViewById<RecyclerView>(listId).adapter?.itemCount ?: 0

/** The list's row at that position, laid out as on a screen. */
fun Activity.row(listId: Int, position: Int): View {
    val list = findViewById<RecyclerView>(listId)
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 2000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Fills in the registration form and sends it. */
fun register(main: MainActivity, name: String, mail: String, password: String, referal: String) {
    main.type(R.id.setName, name)
    main.type(R.id.setEmail, mail)
    main.type(R.id.setPassword, password)
    main.type(R.id.setReferal, referal)
    main.tap(R.id.setSubmitBtn)
}


/** A user who has registered or logged in before, as the app stores one. */
fun signedIn(name: String, id: String, coins: Double) {
    PrefUtil.setName(name, app)
    PrefUtil.setUserId(id, app)
    PrefUtil.setAmount(coins, app)
}

inline fun <reified T : Activity> open(intent: Intent = Intent(app, T::class.java)) =
    Robolectric.buildActivity(T::class.java, intent).setup().also { idle() }

/** Waits for the activity to start another one, checks which, and opens it as the phone would. */
inline fun <reified T : Activity> Activity.follow(): T {
    waitUntil("${T::class.java.simpleName} to start") { shadowOf(this).peekNextStartedActivity() != null }
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(T::class.java.name, intent.component?.className)
    return open<T>(intent).get()
}
