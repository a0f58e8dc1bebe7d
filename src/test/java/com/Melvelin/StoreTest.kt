/*
 * Runs the store screens end to end under Robolectric against the in-memory backend, which
 * Host.setUp resets to its seed before each test so that no test sees another's purchases or
 * sales. Each test signs a user in, opens an activity, waits for its list to fill from the
 * backend, clicks rows and their buttons, and then checks the lists, toasts and coin amounts that
 * follow.
 */
package com.Melvelin

import android.widget.TextView
import backend.Backend
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Host.setUp()
    }

    @Test
    fun buyAnNftThatMovesToPurchasesAndPaysTheSeller() {
        // Carol starts with 10 coins, so buying the 5-coin Golden coin should leave her 5.
        signedIn("carol", "3", 10.0)
        val store = open<Store>().get()
        // Two NFTs are for sale in the seed: alice's Golden coin first, then one of carol's own.
        waitUntil("the NFTs for sale") { store.count(R.id.storeRecyclerView) == 2 }
        val row = store.row(R.id.storeRecyclerView, 0)
        assertEquals(listOf("Golden coin", "5", "alice"), texts(row, R.id.nftTitle, R.id.nftPriceText, R.id.nftSellerText))
        row.performClick()
        // Clicking the row only shows the name and price in a toast; the buy button makes the
        // purchase.
        assertEquals("Golden coin: 5", toast())
        row.findViewById<TextView>(R.id.nftBuyBtn).performClick()
        waitUntil("the NFT bought") { store.count(R.id.storeRecyclerView) == 1 }
        val purchases = open<Purchases>().get()
        waitUntil("the NFT held") { purchases.count(R.id.purchasesRecyclerView) == 1 }
        assertEquals(listOf("Golden coin"), texts(purchases.row(R.id.purchasesRecyclerView, 0), R.id.holderTitle))
        open<MainPage>()
        waitUntil("the price paid") { PrefUtil.getAmount(app) == 5.0 }
        signedIn("alice", "1", 50.0)
        open<MainPage>()
        // Alice's 50 coins plus the 5 that carol paid give 55.
        waitUntil("the price received") { PrefUtil.getAmount(app) == 55.0 }
    }

    @Test
    fun buyingOnesOwnNftOrWithTooFewCoinsIsRefused() {
        signedIn("carol", "3", 10.0)
        val store = open<Store>().get()
        waitUntil("the NFTs for sale") { store.count(R.id.storeRecyclerView) == 2 }
        // Row 1 is carol's own NFT.
        store.row(R.id.storeRecyclerView, 1).findViewById<TextView>(R.id.nftBuyBtn).performClick()
        waitUntil("the refusal") { toast() == "You can't buy your own NFT" }
        // Bob's 3 coins are fewer than the 5 the Golden coin in row 0 costs.
        signedIn("bob", "2", 3.0)
        val poor = open<Store>().get()
        waitUntil("the NFTs for sale") { poor.count(R.id.storeRecyclerView) == 2 }
        poor.row(R.id.storeRecyclerView, 0).findViewById<TextView>(R.id.nftBuyBtn).performClick()
        waitUntil("the refusal") { toast() == "Not enough coins" }
        // A refused purchase leaves both NFTs for sale.
        assertEquals(2, poor.count(R.id.storeRecyclerView))
    }

    @Test
    fun sellAnNftThatThenStandsInTheStore() {
        // In the seed, bob holds only Red rose and has nothing for sale.
        signedIn("bob", "2", 3.0)
        val purchases = open<Purchases>().get()
        waitUntil("the NFT held") { purchases.count(R.id.purchasesRecyclerView) == 1 }
        val row = purchases.row(R.id.purchasesRecyclerView, 0)
        row.performClick()
        assertEquals("Red rose", toast())
        row.findViewById<TextView>(R.id.holderSellBttn).performClick()
        waitUntil("the NFT sold") { purchases.count(R.id.purchasesRecyclerView) == 0 }
        val store = open<Store>().get()
        // The sold NFT joins the two seeded ones and comes third in the list.
        waitUntil("the NFTs for sale") { store.count(R.id.storeRecyclerView) == 3 }
        assertEquals(listOf("Red rose", "bob"), texts(store.row(R.id.storeRecyclerView, 2), R.id.nftTitle, R.id.nftSellerText))
    }

    /**
     * Reads the text of each id's TextView in the order given, so the expected lists follow the
     * order of the ids.
     */
    private fun texts(row: android.view.View, vararg ids: Int) = ids.map { row.findViewById<TextView>(it).text.toString() }
}
