/*
 * Robolectric tests for the SendCoin wallet. They cover the header with name, balance and hash,
 * and the team list built from the server plus saved extra names. They also cover sending coins
 * with its local checks, server refusals, user search with adding contacts, and the invite share.
 * Every test starts with alice signed in locally with 50 coins. The backend gives her a team of
 * just bob, so the list waits for one row unless names were saved.
 */
package com.Melvelin

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import backend.Backend
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SendCoinTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Host.setUp()
        // Signed in before each test, so every wallet opens for alice with 50 coins.
        signedIn("alice", "1", 50.0)
    }

    @Test
    fun walletShowsNameBalanceHashAndTeamWithSavedNames() {
        // Saved names are one string with ";;" after each name; "carol;;" holds one.
        PrefUtil.setExtraNames("carol;;", app)
        val wallet = open<SendCoin>().get()
        assertEquals("alice", wallet.text(R.id.walletUsernameBig))
        // The first text has two spaces after the colon, while after a transfer the label reads
        // "Balance: 48.0" with one.
        assertEquals("Balance:  50.0", wallet.text(R.id.walletBalanceText))
        // The hash is the lowercase hex SHA-512 of the username. The wallet shows its first 16
        // characters with "..." and the whole one in the panel.
        val hash = MessageDigest.getInstance("SHA-512").digest("alice".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hash.take(16) + "...", wallet.text(R.id.walletHash))
        wallet.tap(R.id.walletHash)
        assertTrue(wallet.shown(R.id.showWallet))
        assertEquals(hash, wallet.text(R.id.showWalletTextHash))
        waitUntil("the team") { wallet.count(R.id.walletTeamRecyclerView) == 2 }
        // Server team members come first, then saved names.
        assertEquals(listOf("bob", "carol"), teamNames(wallet))
        // without the server the saved names still show
        backend.outage = 0
        val offline = open<SendCoin>().get()
        waitUntil("the saved names") { offline.count(R.id.walletTeamRecyclerView) == 1 }
        assertEquals(listOf("carol"), teamNames(offline))
    }

    @Test
    fun sendCoinsToATeamMemberWhoReceivesThem() {
        val wallet = open<SendCoin>().get()
        waitUntil("the team") { wallet.count(R.id.walletTeamRecyclerView) == 1 }
        wallet.row(R.id.walletTeamRecyclerView, 0).performClick()
        // Before anything is typed the label shows the amount as 0.0.
        assertEquals("Send 0.0 to bob", wallet.text(R.id.sendCoinsTextLabel))
        // 60 is above the 50 held, so the label warns at once and the tap only toasts.
        wallet.type(R.id.sendCoinsEditText, "60")
        assertEquals("You cant send more coins than you have", wallet.text(R.id.yourBalanceLabel))
        wallet.tap(R.id.sendCoinsButton)
        // Zero is refused too; two taps, two toasts, with the latest one checked.
        wallet.type(R.id.sendCoinsEditText, "0")
        wallet.tap(R.id.sendCoinsButton)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("You cant send that many coins", toast())
        wallet.type(R.id.sendCoinsEditText, "2")
        // The label echoes the typed text, so "2" rather than 2.0, while the balance line shows
        // the result as 50 − 2 = 48.0.
        assertEquals("Send 2 to bob", wallet.text(R.id.sendCoinsTextLabel))
        assertEquals("Your balance would be 48.0", wallet.text(R.id.yourBalanceLabel))
        val balanceLabel = wallet.findViewById<TextView>(R.id.yourBalanceLabel)
        // The label's text color must differ from its background color.
        assertNotEquals("readable on its own background", balanceLabel.currentTextColor, (balanceLabel.background as ColorDrawable).color)
        wallet.tap(R.id.sendCoinsButton)
        waitUntil("success") { wallet.shown(R.id.sendCoinsSUCCESSView) }
        assertEquals(48.0, PrefUtil.getAmount(app), 0.0)
        assertEquals("Balance: 48.0", wallet.text(R.id.walletBalanceText))
        signedIn("bob", "2", 3.0)
        val page = open<MainPage>().get()
        // bob, with 3 coins, receives the 2 on opening MainPage: 5.
        waitUntil("the coins received") { PrefUtil.getAmount(app) == 5.0 }
        assertEquals("You recieved 2.0 Melvelin coins from User alice. \n \n", page.text(R.id.mainPageSendFromUser))
    }

    @Test
    fun transferTheServerRefusesShowsTheFailurePanel() {
        // The server believes alice has 1 coin, so it refuses 2 even though she has 50 locally,
        // and the local amount is kept.
        backend.user("alice")!!.balance = 1.0
        val wallet = open<SendCoin>().get()
        waitUntil("the team") { wallet.count(R.id.walletTeamRecyclerView) == 1 }
        sendToBob(wallet, "2")
        waitUntil("the failure") { wallet.shown(R.id.sendCoinsFAILView) }
        assertEquals(50.0, PrefUtil.getAmount(app), 0.0)
        // an answer that is not JSON is a failure too
        wallet.tap(R.id.sendCoinsFAILButtonOK)
        // outage 200 answers with a body that is not JSON.
        backend.outage = 200
        sendToBob(wallet, "2")
        waitUntil("the failure") { wallet.shown(R.id.sendCoinsFAILView) }
    }

    @Test
    fun aSecondTransferStartsFromWhatTheFirstLeftAndMaySpendItAll() {
        val wallet = open<SendCoin>().get()
        waitUntil("the team") { wallet.count(R.id.walletTeamRecyclerView) == 1 }
        sendToBob(wallet, "2")
        waitUntil("success") { wallet.shown(R.id.sendCoinsSUCCESSView) }
        wallet.tap(R.id.sendCoinsSUCCESSsendAnotherTransactionButton)
        wallet.row(R.id.walletTeamRecyclerView, 0).performClick()
        // The second send starts from the 48 left by the first.
        assertEquals("Your balance is 48.0", wallet.text(R.id.yourBalanceLabel))
        // a cleared amount is no amount
        wallet.type(R.id.sendCoinsEditText, "5")
        // Typing 5 and then clearing the field is refused like zero.
        wallet.type(R.id.sendCoinsEditText, "")
        wallet.tap(R.id.sendCoinsButton)
        assertEquals("You cant send that many coins", toast())
        // Sending all 48 is allowed and leaves 0 both on the server and locally.
        wallet.type(R.id.sendCoinsEditText, "48")
        wallet.tap(R.id.sendCoinsButton)
        waitUntil("success") { wallet.shown(R.id.sendCoinsSUCCESSView) }
        assertEquals(0.0, backend.user("alice")!!.balance, 0.0)
        assertEquals(0.0, PrefUtil.getAmount(app), 0.0)
    }

    @Test
    fun findUsersAddThemToContactsAndInviteFriends() {
        val wallet = open<SendCoin>().get()
        waitUntil("the team") { wallet.count(R.id.walletTeamRecyclerView) == 1 }
        // An empty name is refused with a toast before any search.
        wallet.tap(R.id.walletSearchButton)
        assertEquals("Username cant be empty.", toast())
        wallet.type(R.id.walletEdittext, "zed")
        wallet.tap(R.id.walletSearchButton)
        waitUntil("not found") { wallet.shown(R.id.userNotFound) }
        wallet.tap(R.id.userNotFoundDismissBttn)
        assertFalse(wallet.shown(R.id.findingUser))
        // an answer that is not JSON finds no one
        backend.outage = 200
        wallet.tap(R.id.walletSearchButton)
        waitUntil("not found") { wallet.shown(R.id.userNotFound) }
        wallet.tap(R.id.userNotFoundDismissBttn)
        backend.outage = null
        // carol and then bob are found and added. bob is already in the team from the server, so
        // he appears twice, and the saved string gets each added name with ";;".
        for (name in listOf("carol", "bob")) {
            wallet.type(R.id.walletEdittext, name)
            wallet.tap(R.id.walletSearchButton)
            waitUntil("found") { wallet.shown(R.id.userFound) }
            assertEquals(name, wallet.text(R.id.userFoundUsernameLabel))
            wallet.tap(R.id.userFoundAddBtn)
        }
        assertEquals(listOf("bob", "carol", "bob"), teamNames(wallet))
        assertEquals("carol;;bob;;", PrefUtil.getExtraNames(app))
        // The invite share text names the signed-in user.
        wallet.tap(R.id.walletInviteFriend)
        val share = shadowOf(wallet).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("User: -> alice <- invited you"))
    }

    /** Opens the send panel for the team's one member, bob, and sends that amount. */
    private fun sendToBob(wallet: SendCoin, amount: String) {
        // The team's first row is bob, as the backend gives alice no other member.
        wallet.row(R.id.walletTeamRecyclerView, 0).performClick()
        wallet.type(R.id.sendCoinsEditText, amount)
        wallet.tap(R.id.sendCoinsButton)
    }

    /**
     * Reads each team row's name in list order, laying the list out through row so every position
     * has a view.
     */
    private fun teamNames(wallet: SendCoin) = (0 until wallet.count(R.id.walletTeamRecyclerView)).map {
        wallet.row(R.id.walletTeamRecyclerView, it).findViewById<TextView>(R.id.teamUsername).text.toString()
    }
}
