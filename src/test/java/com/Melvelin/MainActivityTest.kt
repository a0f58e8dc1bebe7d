/*
 * Robolectric tests for MainActivity's first screens. They cover the privacy consent panel and the
 * AppLovin flags it sets, registration, and the email login with its follow-up questions. They
 * also check how server errors are shown. Each test starts from a backend built by Host.setUp. The
 * tests expect it to hold alice with password "secret" and 50 coins, bob as id 2 with 3 coins and
 * no password, and carol as id 3 with 10 coins on this device. The shared phone helpers tap, type
 * and run the main looper until the network answers.
 */
package com.Melvelin

import android.graphics.Color
import android.widget.Switch
import backend.Backend
import com.applovin.sdk.AppLovinPrivacySettings
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // A fresh backend before each test, so a user registered in one test is not there in the
        // next.
        backend = Host.setUp()
    }

    @Test
    fun firstStartShowsRegistrationAndConsentPanelThatAcceptAllCloses() {
        val main = open<MainActivity>().get()
        assertTrue(main.shown(R.id.setName) && main.shown(R.id.setSubmitBtn))
        assertTrue(main.shown(R.id.showGDPRCL))
        main.tap(R.id.gdprContinue)
        // The flags are read as [age restricted, do not sell, consent], so accepting all means not
        // restricted, selling allowed and consent given.
        assertEquals(listOf(false, false, true), privacyFlags())
        assertFalse(main.shown(R.id.showGDPRCL))
    }

    @Test
    fun detailedConsentSetsEachFlagFromItsSwitch() {
        val main = open<MainActivity>().get()
        // textView7 opens the detailed consent view, whose button then reads "Continue".
        main.tap(R.id.textView7)
        assertTrue(main.shown(R.id.textView9) && main.shown(R.id.switch3))
        assertEquals("Continue", main.text(R.id.gdprContinue))
        main.tap(R.id.switch1)
        main.tap(R.id.switch3)
        main.tap(R.id.gdprContinue)
        // switch1 on: not age restricted; switch2 off: do not sell; switch3 on: consent
        assertEquals(listOf(false, true, true), privacyFlags())
        assertFalse(main.shown(R.id.showGDPRCL))
        assertTrue(main.findViewById<Switch>(R.id.switch3).text.startsWith("I give consent to work with my data"))
    }

    @Test
    fun storedNameGoesOnToMainPage() {
        signedIn("bob", "2", 3.0)
        // Stored name and id alone are enough for MainActivity to hand over to MainPage; follow
        // fails if another activity starts.
        open<MainActivity>().get().follow<MainPage>()
    }

    @Test
    fun registerStoresTheNewUserAndOpensMainPage() {
        val main = open<MainActivity>().get()
        // An empty referral field registers without a referrer.
        register(main, "dave", "dave@example.com", "pw", "")
        main.follow<MainPage>()
        // The backend gives dave the id "4". The device id becomes the stored hash, and the new
        // account starts with 1 coin both locally and on the server.
        assertEquals("4", PrefUtil.getUserId(app))
        assertEquals("dave", PrefUtil.getName(app))
        assertEquals(Host.DEVICE_ID, PrefUtil.getHash(app))
        assertEquals(1.0, PrefUtil.getAmount(app), 0.0)
        assertEquals(1.0, backend.user("dave")!!.balance, 0.0)
    }

    @Test
    fun registerRefusesEmptyFieldsAndTakenNames() {
        val main = open<MainActivity>().get()
        // An empty email stops the form before any request: the field's hint turns into a red
        // prompt and the loading panel stays hidden.
        register(main, "dave", "", "pw", "")
        assertEquals("Please fill in your email adress", main.hint(R.id.setEmail))
        assertEquals(Color.RED, main.findViewById<android.widget.EditText>(R.id.setEmail).currentHintTextColor)
        assertFalse(main.shown(R.id.loadingPanel))
        // alice already exists, so the server refuses. The name field is emptied, the refusal
        // shows as its hint, and no activity starts.
        register(main, "alice", "a@example.com", "pw", "")
        waitUntil("the taken name") { main.hint(R.id.setName) == "This username is taken" }
        assertEquals("", main.text(R.id.setName))
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun knownDeviceLogsStraightIn() {
        logIn(open<MainActivity>().get(), "carol@example.com").follow<MainPage>()
        assertEquals("carol", PrefUtil.getName(app))
        assertEquals("3", PrefUtil.getUserId(app))
        assertEquals(10.0, PrefUtil.getAmount(app), 0.0)
    }

    @Test
    fun otherDeviceWithoutPasswordAsksTheUsername() {
        // bob's mail from this device, without a password, leads to the username question. The
        // wrong name "alice" fails first, and failThenSendTheMailAgain goes back to the email
        // step.
        val main = logIn(open<MainActivity>().get(), "bob@example.com")
        waitUntil("the username question") { main.shown(R.id.showLoginUsername) }
        main.type(R.id.setUsernameLog, "alice")
        main.tap(R.id.logInSubmitUsernameBtn)
        failThenSendTheMailAgain(main)
        waitUntil("the username question") { main.shown(R.id.showLoginUsername) }
        main.type(R.id.setUsernameLog, "bob")
        main.tap(R.id.logInSubmitUsernameBtn)
        main.follow<MainPage>()
        assertEquals("bob", PrefUtil.getName(app))
        assertEquals("2", PrefUtil.getUserId(app))
        assertEquals(3.0, PrefUtil.getAmount(app), 0.0)
    }

    @Test
    fun userWithPasswordIsAskedForIt() {
        val main = logIn(open<MainActivity>().get(), "alice@example.com")
        waitUntil("the password question") { main.shown(R.id.showPasswordLogin) }
        // An empty password is refused locally with a hint. The wrong password then fails, and
        // only "secret" gets through.
        main.tap(R.id.logInSubmitPasswordBtn)
        assertEquals("Please fill in your password", main.hint(R.id.setPasswordLog))
        main.type(R.id.setPasswordLog, "wrong")
        main.tap(R.id.logInSubmitPasswordBtn)
        failThenSendTheMailAgain(main)
        waitUntil("the password question") { main.shown(R.id.showPasswordLogin) }
        main.type(R.id.setPasswordLog, "secret")
        main.tap(R.id.logInSubmitPasswordBtn)
        main.follow<MainPage>()
        assertEquals("alice", PrefUtil.getName(app))
        assertTrue(PrefUtil.getPassword(app))
        assertEquals(50.0, PrefUtil.getAmount(app), 0.0)
    }

    @Test
    fun loginRefusesEmptyAndUnknownMail() {
        // An empty mail gets a toast, whose text names the username; an unknown mail shows the
        // failure panel and starts nothing.
        val main = logIn(open<MainActivity>().get(), "")
        assertEquals("Please fill in your username", toast())
        main.type(R.id.setEmailLog, "nobody@example.com")
        main.tap(R.id.logInSubmitEmailBtn)
        waitUntil("the failure panel") { main.shown(R.id.failedMainLayout) }
        assertFalse(main.shown(R.id.waitingLayout))
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun serverErrorsShowTheirMessages() {
        val main = open<MainActivity>().get()
        // With outage 500 the registration ends in the generic error toast and the loading panel
        // is hidden again.
        backend.outage = 500
        register(main, "dave", "dave@example.com", "pw", "")
        waitUntil("the error toast") { toast() == "Error try again" }
        assertFalse(main.shown(R.id.loadingPanel))
        backend.outage = 0
        register(main, "dave", "dave@example.com", "pw", "")
        // The second attempt, with outage 0, must produce a second toast; its text is not checked.
        waitUntil("the second error toast") { ShadowToast.shownToastCount() == 2 }
        assertFalse(main.shown(R.id.loadingPanel))
        // Login fails into the same failure panel with either outage value, and OK followed by the
        // login button starts the email step again.
        backend.outage = 500
        logIn(main, "carol@example.com")
        waitUntil("the failure panel") { main.shown(R.id.failedMainLayout) }
        main.tap(R.id.sendLogInFAILButtonOK)
        backend.outage = 0
        main.tap(R.id.loginButton)
        main.tap(R.id.logInSubmitEmailBtn)
        waitUntil("the failure panel") { main.shown(R.id.failedMainLayout) }
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    /**
     * Ordered as the assertions above expect: age restricted, do not sell, consent.
     */
    private fun privacyFlags() = with(AppLovinPrivacySettings) { listOf(isAgeRestrictedUser, isDoNotSell, hasUserConsent) }

    /**
     * Waits for the failed-login panel, dismisses it and sends the mail already typed once more,
     * back to the same follow-up question.
     */
    private fun failThenSendTheMailAgain(main: MainActivity) {
        waitUntil("the failure panel") { main.shown(R.id.failedMainLayout) }
        main.tap(R.id.sendLogInFAILButtonOK)
        main.tap(R.id.loginButton)
        main.tap(R.id.logInSubmitEmailBtn)
    }

    /**
     * Closes the consent panel first with Continue, then opens the login form and sends the given
     * mail; it returns the same activity so calls can chain.
     */
    private fun logIn(main: MainActivity, mail: String): MainActivity {
        main.tap(R.id.gdprContinue)
        main.tap(R.id.loginButton)
        main.type(R.id.setEmailLog, mail)
        main.tap(R.id.logInSubmitEmailBtn)
        return main
    }
}
