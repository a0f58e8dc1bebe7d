/*
 * Robolectric tests for MainPage and the screens it opens. They cover the mining countdown and
 * balance, rewarded-ad mining threads, and the alarm and notification set on pause. They also
 * cover the news list and NewsDescription, received coins and NFT changes, and the referral bonus
 * with the team rate. The rest test password creation, helper invites, navigation and server
 * refusals. Two tests drive MiningsAdapter and NewsAdapter directly with hand-built holders. The
 * alarms and notifications getters read Robolectric's shadows again on every access, so each use
 * sees the current state.
 */
package com.Melvelin

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainPageTest {
    private lateinit var backend: Backend
    /**
     * A getter rather than a stored value, so every use reads the alarm manager's state at that
     * moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        backend = Host.setUp()
    }

    @Test
    fun startRunsTheCountdownGrowsTheBalanceAndSendsIt() {
        signedIn("carol", "3", 12.0)
        // With the ad count already at 2, this start is the third, which the comment below ties to
        // an interstitial ad and a reset to 0.
        PrefUtil.setCountAds(2, app)
        val page = open<MainPage>().get()
        assertEquals("", page.text(R.id.timeCountTillEnd))
        page.tap(R.id.startMining)
        idle(10)
        // The countdown starts at 23 hours, so a few seconds in it reads 22:59:xx.
        assertTrue(page.text(R.id.timeCountTillEnd).startsWith("22:59:"))
        // 1 coin an hour, a tick a second
        assertEquals(12.0 + 12 / 3600.0, page.text(R.id.balanceText).toDouble(), 0.001)
        // The server holds carol at 10 coins, so seeing 12.0 there shows the page sent its local
        // balance.
        waitUntil("the balance sent") { backend.user("carol")!!.balance == 12.0 }
        // the third start loaded an interstitial ad and counts again from 0
        assertEquals(0, PrefUtil.getCountAds(app))
    }

    @Test
    fun rewardedAdAddsAThreadThatPaysFiveCoinsAfterThirtySeconds() {
        signedIn("carol", "3", 10.0)
        val page = open<MainPage>().get()
        page.tap(R.id.startMining)
        // Starting adds one thread row; row lays it out so its view is bound and running.
        assertEquals(1, page.count(R.id.miningThread))
        page.row(R.id.miningThread, 0)
        idle(20)
        assertEquals(1, page.count(R.id.miningThread))
        // At 31 seconds the row has gone. The stored amount is 10 + 5 = 15, plus 33 ticks at
        // 1/3600 coin, within 0.002.
        idle(11)
        assertEquals(0, page.count(R.id.miningThread))
        // 5 coins, and a tick a second at 1 coin an hour
        assertEquals(15.0 + 33 / 3600.0, PrefUtil.getAmount(app), 0.002)
    }

    @Test
    fun aRecycledThreadRowShowsOnlyItsNewItemsProgress() {
        // One holder is bound to the first item, left running for 10 seconds and then rebound to
        // the second item. After 2 more seconds its progress must be 5, with nothing carried over
        // from the first binding.
        val adapter = MiningsAdapter(app, listOf(Mining(null, false, 0L), Mining(null, true, 25L))) {}
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        idle(10)
        adapter.onBindViewHolder(holder, 1)
        idle(2)
        assertEquals(5, holder.miningProgressBar.progress)
    }

    @Test
    fun pauseSetsAlarmAndNotificationAndResumeCreditsTheTimeAway() {
        signedIn("carol", "3", 10.0)
        val controller = open<MainPage>()
        controller.get().tap(R.id.startMining)
        controller.pause()
        // Pausing a running timer must schedule exactly one alarm and post one notification.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // triggerAtTime is in milliseconds, hence the /1000. It must be 23 hours from now, within
        // 10 seconds.
        assertEquals(MainPage.getNowSeconds() + 23 * 3600.0, alarm.triggerAtTime / 1000.0, 10.0)
        assertTrue(notifications.single().extras.getString("android.text")!!.startsWith("Mining runs until"))
        // away for an hour
        PrefUtil.setAlarmSetTime(PrefUtil.getAlarmSetTime(app) - 3600, app)
        // Resume cancels the alarm and the notification and clears the stored time to 0. It
        // credits the hour: the countdown drops to 21:59 and the balance goes from 10 to 11.
        controller.resume()
        assertEquals(null, alarms.peekNextScheduledAlarm())
        assertTrue(notifications.isEmpty())
        assertEquals(0, PrefUtil.getAlarmSetTime(app))
        assertTrue(controller.get().text(R.id.timeCountTillEnd).startsWith("21:59:"))
        assertEquals(11.0, controller.get().text(R.id.balanceText).toDouble(), 0.005)
    }

    @Test
    fun alarmCreditsTheTimeSinceItWasSetAndStopsTheTimer() {
        signedIn("carol", "3", 10.0)
        val controller = open<MainPage>()
        controller.get().tap(R.id.startMining)
        controller.pause()
        val coins = PrefUtil.getAmount(app)
        // A rate of 36 over the 100 seconds since the alarm was set gives 36 × 100 / 3600 = 1
        // coin.
        PrefUtil.setCoefficient(36f, app)
        PrefUtil.setAlarmSetTime(MainPage.getNowSeconds() - 100, app)
        // Firing delivers the alarm's intent; idle lets its receiver run before the checks.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()
        assertEquals(coins + 1.0, PrefUtil.getAmount(app), 0.01)
        // The running notification is replaced, not joined, by the ended one; the timer is stopped
        // and the set-time cleared.
        assertEquals("Start mining again", notifications.single().extras.getString("android.text"))
        assertEquals(MainPage.TimerState.Stopped, PrefUtil.getTimerState(app))
        assertEquals(0, PrefUtil.getAlarmSetTime(app))
    }

    @Test
    fun newsListShowsTheSeedNewsWithImagesAndATapShowsTheUpgradeDialog() {
        signedIn("carol", "3", 10.0)
        val page = open<MainPage>().get()
        // The backend's news feed has two items.
        waitUntil("the news") { page.count(R.id.newsRW) == 2 }
        val row = page.row(R.id.newsRW, 0)
        assertEquals("Mining starts", row.findViewById<TextView>(R.id.newsTextTitle).text)
        // The first item's image is saved as news1.png in the app's external files directory.
        waitUntil("the image saved") { File(page.getExternalFilesDir(null), "news1.png").length() > 0 }
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("To read this article upgrade to full vesrion.",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun aNewsRowReboundToASavedImageKeepsIt() {
        // The adapter is given the cache directory as its image folder. news2.png is copied there
        // first, as if saved earlier.
        val dir = app.cacheDir.path + File.separator
        File("stubs/backend/Images/news2.png").copyTo(File(dir, "news2.png"), true)
        val url = backend.baseUrl + "../Images/news1.png"
        // The second item's URL is the first with "1" replaced by "2", so it names the saved
        // news2.png.
        val adapter = NewsAdapter(app, listOf(News("a", "", url, null), News("b", "", url.replace("1", "2"), null)), dir) {}
        // Both holders are measured and laid out at 640×80 so the image views have a size to load
        // into.
        val (row, other) = List(2) { adapter.onCreateViewHolder(FrameLayout(app), 0).apply {
            itemView.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
            itemView.layout(0, 0, 640, 80)
        } }
        // row starts loading news1 from the network and other asks for the same image. row is then
        // rebound to the saved news2 before news1 arrives.
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(other, 0)
        adapter.onBindViewHolder(row, 1)
        val saved = row.itemView.findViewById<ImageView>(R.id.newsItemImage).drawable
        // Picasso hands on its results in batches, a fifth of a second apart on the clock
        waitUntil("news1 loaded") { idle(1); other.itemView.findViewById<ImageView>(R.id.newsItemImage).drawable.javaClass.simpleName == "PicassoDrawable" }
        // The same drawable object means the late news1 result did not land in the row that now
        // shows news2.
        assertSame(saved, row.itemView.findViewById<ImageView>(R.id.newsItemImage).drawable)
    }

    @Test
    fun newsDescriptionShowsTheNewsAndOpensItsLink() {
        val news = News("Mining starts", "Tap Start.", backend.baseUrl + "../Images/news1.png", "https://example.org/mining")
        // The News object goes in as the "news" extra; the button opens its link with ACTION_VIEW.
        val page = open<NewsDescription>(Intent(app, NewsDescription::class.java).putExtra("news", news)).get()
        assertEquals("Mining starts", page.text(R.id.newsDescriptionTitle))
        assertEquals("Tap Start.", page.text(R.id.newsDescriptionSubtitle))
        page.tap(R.id.newsDescriptionButton)
        val opened = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/mining", opened.dataString)
        // With no link the button is hidden.
        val noLink = open<NewsDescription>(Intent(app, NewsDescription::class.java).putExtra("news", news.copy(link = null))).get()
        assertFalse(noLink.shown(R.id.newsDescriptionButton))
    }

    @Test
    fun receivedCoinsAndNftChangesAreShownAndAddedOnce() {
        // Transfers are keyed by username and NFT changes by user id; bob gets 2 coins and a
        // change of 5.
        backend.transfers["bob"] = mutableListOf(mapOf("sender" to "alice", "amount" to "2.0"))
        backend.nftChanges["2"] = mutableListOf(mapOf("change" to "5.0"))
        signedIn("bob", "2", 3.0)
        val page = open<MainPage>().get()
        // 3 + 2 + 5 = 10, shown as "10" without a decimal part.
        waitUntil("both added") { PrefUtil.getAmount(app) == 10.0 }
        assertEquals("10", page.text(R.id.balanceText))
        assertTrue(page.shown(R.id.mainPageShowSendAmount))
        assertTrue(page.text(R.id.mainPageSendFromUser).startsWith("You recieved"))
        page.tap(R.id.showWalletDismissBttn)
        assertFalse(page.shown(R.id.mainPageShowSendAmount))
        // A second MainPage must still show 10, so the transfer and the change are not added
        // again.
        val again = open<MainPage>().get()
        waitUntil("the news") { again.count(R.id.newsRW) == 2 }
        assertEquals("10", again.text(R.id.balanceText))
    }

    @Test
    fun referralBonusIsAddedAndTheTeamSetsTheMiningRate() {
        val main = open<MainActivity>().get()
        register(main, "dave", "dave@example.com", "pw", "alice")
        val controller = org.robolectric.Robolectric.buildActivity(MainPage::class.java,
            shadowOf(main).also { s -> waitUntil("MainPage") { s.peekNextStartedActivity() != null } }.nextStartedActivity).setup()
        val page = controller.get()
        waitUntil("the bonus") { page.shown(R.id.mainPageShowBonusRecived) }
        assertEquals("You recived bonus: 1.0 Melvelin coins", page.text(R.id.mainPageBonusRecivedText))
        // The bonus of 1 on top of the starting 1 coin.
        assertEquals("2", page.text(R.id.balanceText))
        // alice's team: alice, bob and dave; 1 coin an hour and 0.5 for each of the two others
        waitUntil("the rate") { controller.pause().resume(); PrefUtil.getCoefficient(app) == 2.0f }
        page.tap(R.id.inviteUserAndDesmissBttn)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page).nextStartedActivity.action)
        page.tap(R.id.sendCoins)
        val wallet = page.follow<SendCoin>()
        waitUntil("the team") { wallet.count(R.id.walletTeamRecyclerView) == 2 }
        assertEquals("alice", wallet.row(R.id.walletTeamRecyclerView, 0).findViewById<TextView>(R.id.teamUsername).text)
    }

    @Test
    fun createPasswordForAUserWithoutOne() {
        signedIn("bob", "2", 3.0)
        val page = open<MainPage>().get()
        waitUntil("the button") { page.shown(R.id.createPasswordButton) }
        page.tap(R.id.createPasswordButton)
        page.tap(R.id.sendPasswordButton)
        // The empty-password toast text starts with a space.
        assertEquals(" Fill in password", toast())
        page.type(R.id.sendPASSWORDEditText, "pw")
        page.tap(R.id.sendPasswordButton)
        waitUntil("success") { page.shown(R.id.sendPasswordSuccessView) }
        assertFalse(page.shown(R.id.createPasswordButton))
        assertTrue(PrefUtil.getPassword(app))
        // 128 characters on the server, so the stored value is not the plain "pw".
        assertTrue(backend.user("bob")!!.password.length == 128)
    }

    @Test
    fun inviteAHelperByEmail() {
        signedIn("carol", "3", 10.0)
        val page = open<MainPage>().get()
        page.tap(R.id.joinTeamTextViewBtn)
        assertTrue(page.shown(R.id.sendEmailView))
        page.tap(R.id.sendEmailBttn)
        assertEquals("Please fill in your email adress", page.hint(R.id.sendEmailEditText))
        page.type(R.id.sendEmailEditText, "helper@example.com")
        page.tap(R.id.sendEmailBttn)
        // the hint to add a password may come after it
        waitUntil("the toast") { ShadowToast.showedToast("Email sent successfully") }
        // The invite reaches the backend as a pair of the sender's name and the typed address.
        assertEquals(listOf("carol" to "helper@example.com"), backend.helpers)
    }

    @Test
    fun shareWhitepaperNavigationAndBack() {
        signedIn("carol", "3", 10.0)
        val page = open<MainPage>().get()
        page.tap(R.id.inviteButton)
        val share = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("User: -> carol <- invited you"))
        page.tap(R.id.whitepaperButton)
        assertEquals("https://app-backend.example/whitepaper.pdf", shadowOf(page).nextStartedActivity.dataString)
        page.tap(R.id.sendCoins)
        page.follow<SendCoin>()
        page.tap(R.id.buyNFT)
        page.follow<Store>()
        page.tap(R.id.userHoldings)
        page.follow<Purchases>()
        // Back does not finish MainPage; it moves the task to the background.
        page.onBackPressed()
        assertTrue(shadowOf(page).isTaskMovedToBack)
    }

    @Test
    fun serverRefusalsAreShown() {
        // ghost is not on the server, so the balance sent on start is refused with a toast and the
        // stored error count goes to 1.
        signedIn("ghost", "9", 12.0)
        val page = open<MainPage>().get()
        page.tap(R.id.startMining)
        waitUntil("the refused balance") { toast() == "Something went wrong" }
        assertEquals(1, PrefUtil.getErrorCount(app))
        // outage 500 makes the helper invite fail with its own toast; null returns the backend to
        // normal.
        backend.outage = 500
        page.tap(R.id.joinTeamTextViewBtn)
        page.type(R.id.sendEmailEditText, "helper@example.com")
        page.tap(R.id.sendEmailBttn)
        waitUntil("the toast") { toast() == "Error while sending email, please  try later." }
        backend.outage = null
        signedIn("bob", "2", 3.0)
        val bob = open<MainPage>().get()
        waitUntil("the button") { bob.shown(R.id.createPasswordButton) }
        bob.tap(R.id.createPasswordButton)
        bob.type(R.id.sendPASSWORDEditText, "pw")
        // With outage 0 sending the new password fails: the failure view shows and no password is
        // marked as set.
        backend.outage = 0
        bob.tap(R.id.sendPasswordButton)
        waitUntil("the failure") { bob.shown(R.id.sendPasswordFAILView) }
        assertFalse(PrefUtil.getPassword(app))
    }
}
