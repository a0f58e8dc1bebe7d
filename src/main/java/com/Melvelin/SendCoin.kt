/*
 * Shows the user's wallet screen, lets them pick a contact and send coins to them, and lets them
 * look up other users by name to add as contacts. onCreate fills the header from PrefUtil and asks
 * GetTeam for the team list. It merges that list with locally saved names and wires a
 * ContactsAdapter whose click callback opens the send panel. The send button hands the amount to
 * callUrl, which posts to transaction.php and, on a "Success" reply, writes the reduced balance
 * back through PrefUtil. The search button calls searchUserCall, which posts to getUser.php and
 * can append the found name to both the shown list and the saved ";;"-separated name string.
 */
package com.Melvelin

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * All panels (send, waiting, success, fail, user found or not found, wallet hash) live in
 * activity_send_coin and are switched by visibility rather than by separate screens.
 */
class SendCoin : AppCompatActivity() {
    /**
     * One client is shared by callUrl and searchUserCall for the life of the activity.
     */
    private val httpClient: OkHttpClient = OkHttpClient()
    /**
     * Getter with no backing field: every read goes back to PrefUtil.getAmount, so after callUrl
     * stores a new balance, later checks and labels see it with no extra bookkeeping.
     */
    private val coins get() = PrefUtil.getAmount(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_coin)
        var usernameBig:TextView = findViewById(R.id.walletUsernameBig)
        var balanceText:TextView = findViewById(R.id.walletBalanceText)
        var usernameTitle:TextView = findViewById(R.id.walletUsernameTitle)
        var searchButton:Button = findViewById(R.id.walletSearchButton)
        var inviteFriendButton:Button = findViewById(R.id.walletInviteFriend)
        var searchEditText:EditText = findViewById(R.id.walletEdittext)
        var findingUserLayout:ConstraintLayout = findViewById(R.id.findingUser)
        var sendCoinsLayout:ConstraintLayout = findViewById(R.id.sendCoinsLayout)

        val username = PrefUtil.getName(this)
        // Locally remembered contacts, kept as one string of names each followed by ";;" (see
        // searchUserCall); read once here for the list built after the team request.
        val extraNames = PrefUtil.getExtraNames(this)

        var teamRecyclerView:RecyclerView = findViewById(R.id.walletTeamRecyclerView)
        var backButton:Button= findViewById(R.id.walletBackToMainPage)
        // Starts as an empty list so the failure path still has something to add saved names to;
        // the success path replaces it with the server list.
        var listOfTeammates: MutableList<Team>? = mutableListOf()

        var usernameHash:TextView = findViewById(R.id.walletHash)
       var walletIdText:TextView = findViewById(R.id.walletID)
        var buyNftImage: ImageView = findViewById(R.id.sendbuyNFT)
        var miningImage: ImageView = findViewById(R.id.sendminingPage)
        var holdingsImage:ImageView = findViewById(R.id.senduserHoldings)

        // The three image buttons act as a navigation bar; each starts another activity without
        // finishing this one.
        holdingsImage.setOnClickListener {
            val intent = Intent(this, Purchases::class.java)
            startActivity(intent)
        }
        miningImage.setOnClickListener {
            val intent = Intent(this, MainPage::class.java)
            startActivity(intent)
        }

        buyNftImage.setOnClickListener {
            val intent = Intent(this, Store::class.java)
            startActivity(intent)
        }



        usernameBig.text = username
        // Read once when the screen opens; callUrl updates this label itself after a successful
        // send.
        balanceText.text = "Balance:  "+coins
        backButton.setOnClickListener{onBackPressed()}
        //animace
        val textAnimation = AnimationUtils.loadAnimation(this, R.anim.text_animation)
        val textFromTop1 = AnimationUtils.loadAnimation(this, R.anim.text_fromtop_1)
        val textFromTop3 = AnimationUtils.loadAnimation(this, R.anim.text_fromtop3)

        walletIdText.startAnimation(textFromTop3)
        usernameHash.startAnimation(textFromTop3)
        usernameBig.startAnimation(textAnimation)
        balanceText.startAnimation(textFromTop1)
        usernameTitle.startAnimation(textAnimation)
        val textFromBottom1 = AnimationUtils.loadAnimation(this, R.anim.text_from_bottom2)
        findViewById<ConstraintLayout>(R.id.findOrInviteLayout).startAnimation(textFromBottom1)

        // Asynchronous Retrofit request for the user's team; the list view is only set up inside
        // its callbacks, so it stays empty until one of them runs. Retrofit on Android delivers
        // these callbacks on the main thread, which is why views are touched here without
        // runOnUiThread.
        GetTeam.getTeam().getTeam(username).enqueue(object: retrofit2.Callback<List<Team>> {
            override fun onResponse(
                call: retrofit2.Call<List<Team>>,
                response: retrofit2.Response<List<Team>>
            ) {
                // A response with a null body (for example a non-2xx status) skips everything
                // below, so in that case neither the list nor the send panel is wired.
                response.body()?.let {
                    listOfTeammates = it.toMutableList()
                    // Splitting "anna;;bob;;" gives ["anna", "bob", ""]; the trailing empty entry
                    // from the final separator is skipped, so only anna and bob are added, each
                    // with null as the second Team argument.
                    extraNames.split(";;").forEach {
                        if (it==""){
                            return@forEach
                        }else{
                            listOfTeammates?.add(Team(it, null))
                        }
                    }
                    teamRecyclerView.layoutManager = LinearLayoutManager(this@SendCoin).apply {
                        orientation = RecyclerView.VERTICAL
                    }
                    // The lambda runs when a contact is clicked and receives that Team; the
                    // send-panel state below is local to one click, so this click's watcher and
                    // button listener share their own amountOfCoinsToSend.
                    teamRecyclerView.adapter = ContactsAdapter(this@SendCoin, listOfTeammates!!){ team->
                            var sendCoinsTextLabel: TextView = findViewById(R.id.sendCoinsTextLabel)
                            var yourBalanceLabel: TextView = findViewById(R.id.yourBalanceLabel)
                            var sendCoinsButton:Button = findViewById(R.id.sendCoinsButton)
                            var sendCoinsButtonClose: Button = findViewById(R.id.sendCoinsButtonClose)
                            var sendCoinsEditText:EditText = findViewById(R.id.sendCoinsEditText)
                            var sendCoinsView:ConstraintLayout = findViewById(R.id.sendCoinsView)
                            var name = team.name
                            sendCoinsLayout.visibility = View.VISIBLE
                            // Written by the text watcher from the typed text and read by the send
                            // button, which checks it and sends it.
                            var amountOfCoinsToSend = 0.00

                            sendCoinsView.visibility = View.VISIBLE
                            sendCoinsTextLabel.text= "Send "+amountOfCoinsToSend+" to "+name
                            yourBalanceLabel.text = "Your balance is "+coins
                            sendCoinsEditText.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                                }

                                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                                }

                                // Recomputes the preview on every edit. The amount is reset to 0.0
                                // first, so text that fails to parse (for example "abc" or
                                // "1.2.3") leaves it at 0.0, which the send button refuses, while
                                // the label still echoes the raw text.
                                override fun afterTextChanged(p0: Editable?) {

                                    val amountText = sendCoinsEditText.text.toString()
                                    amountOfCoinsToSend = 0.00
                                    if (amountText!=""){
                                        sendCoinsTextLabel.text = "Send "+amountText+" to "+team.name
                                        var amount = amountText.toDoubleOrNull()
                                        if (amount != null){
                                            amountOfCoinsToSend = amount
                                            var newBalance = coins - amountOfCoinsToSend
                                            // With a balance of 10, typing "4" shows "Your balance
                                            // would be 6.0"; typing "10" or "12" leaves 0 or less
                                            // and shows the red warning instead.
                                            if (newBalance>0){
                                                yourBalanceLabel.setTextColor(Color.WHITE)
                                                yourBalanceLabel.text="Your balance would be "+newBalance
                                            }else{
                                                yourBalanceLabel.setTextColor(Color.RED)
                                                yourBalanceLabel.text="You cant send more coins than you have"
                                            }
                                        }

                                    }else{
                                        // Clearing the field restores the plain balance text and
                                        // colour; the amount stays 0.0 from the reset above.
                                        yourBalanceLabel.setTextColor(Color.BLACK)
                                        yourBalanceLabel.text="Your balance is "+coins
                                    }
                                }

                            })
                            sendCoinsButton.setOnClickListener {
                                hideKeyboard()
                                // Zero (which includes empty or unparsable input) and amounts
                                // above the stored balance get a toast; anything else is sent.
                                // With a balance of 10, "10" passes this check because 10 < 10 is
                                // false.
                                if (coins < amountOfCoinsToSend || amountOfCoinsToSend==0.00){
                                    Toast.makeText(this@SendCoin, "You cant send that many coins", Toast.LENGTH_LONG).show()
                                }else{
                                    //call the request

                                    //when its success display success view

                                    var sendCoinsWaitingView:ConstraintLayout = findViewById(R.id.sendCoinsWaitingView)
                                    var sendCoinsWaitingTextLabel:TextView = findViewById(R.id.sendCoinsWaitingTextLabel)
                                    var imageview5:TextView = findViewById(R.id.imageView5)

                                    // The rotating element, together with swapping sendCoinsView
                                    // for sendCoinsWaitingView, is the busy indicator; callUrl
                                    // later hides the waiting view and shows either the success or
                                    // the fail view.
                                    val animation = AnimationUtils.loadAnimation(this@SendCoin, R.anim.rotation)
                                    imageview5.startAnimation(animation)
                                    sendCoinsWaitingView.visibility = View.VISIBLE
                                    sendCoinsView.visibility = View.GONE
                                    sendCoinsWaitingTextLabel.text="Sending $amountOfCoinsToSend to user $name ."
                                    // Computed now from the balance at click time and passed on;
                                    // callUrl stores it only if the server reports success.
                                    var newBalance = coins-amountOfCoinsToSend
                                    // Hands over this click's panels and the header balance label
                                    // so the reply handlers can update them.
                                    callUrl(username, amountOfCoinsToSend.toString(), name,sendCoinsWaitingView,sendCoinsLayout, newBalance, balanceText)



                                }
                            }
                            // Tapping the dimmed background or the close button dismisses the
                            // whole send panel; callUrl later replaces this background listener so
                            // that it also hides the result view.
                            sendCoinsLayout.setOnClickListener {
                                hideKeyboard()
                                sendCoinsLayout.visibility=View.GONE
                            }
                            sendCoinsButtonClose.setOnClickListener {
                                sendCoinsLayout.visibility=View.GONE
                                hideKeyboard()
                            }
                        }
                }
            }

            // Network failure: the list is built from saved names only, added to the empty list
            // the variable started with.
            override fun onFailure(call: retrofit2.Call<List<Team>>, t: Throwable) {
                extraNames.split(";;").forEach {
                    if (it==""){
                        return@forEach
                    }else{
                        listOfTeammates?.add(Team(it, null))
                    }
                }
                // listOfTeammates is never set to null in this file, so this block runs and the
                // list shows the saved names, or nothing if none are saved.
                listOfTeammates?.let {
                    teamRecyclerView.layoutManager = LinearLayoutManager(this@SendCoin).apply {
                        orientation = RecyclerView.VERTICAL
                    }
                    // Same send flow as in onResponse, except that sendCoinsView is looked up only
                    // when the send button is pressed and is not made visible when the panel
                    // opens.
                    teamRecyclerView.adapter = ContactsAdapter(this@SendCoin, listOfTeammates!!){ team->
                        sendCoinsLayout.visibility = View.VISIBLE
                        var name = team.name
                        var sendCoinsTextLabel: TextView = findViewById(R.id.sendCoinsTextLabel)
                        var yourBalanceLabel: TextView = findViewById(R.id.yourBalanceLabel)
                        var sendCoinsButton:Button = findViewById(R.id.sendCoinsButton)
                        var sendCoinsButtonClose: Button = findViewById(R.id.sendCoinsButtonClose)
                        var sendCoinsEditText:EditText = findViewById(R.id.sendCoinsEditText)
                        var amountOfCoinsToSend = 0.00
                        sendCoinsTextLabel.text= "Send "+amountOfCoinsToSend+" to "+name
                        yourBalanceLabel.text = "Your balance is "+coins
                        sendCoinsEditText.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                            }

                            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                            }

                            override fun afterTextChanged(p0: Editable?) {

                                var amountText=sendCoinsEditText.text.toString()
                                amountOfCoinsToSend = 0.00
                                // Keeps at most the first 754 characters for the label and for
                                // parsing; the loop body runs once because dropLast removes the
                                // whole excess. The text in the EditText itself is not shortened.
                                while (amountText.length > 754){amountText = amountText.dropLast(amountText.length - 754)}
                                if (amountText!=""){
                                    sendCoinsTextLabel.text = "Send "+amountText+" to "+team.name
                                    var amount = amountText.toDoubleOrNull()
                                    if (amount != null){
                                        amountOfCoinsToSend = amount
                                        var newBalance = coins - amountOfCoinsToSend
                                        // Unlike the other path, a positive preview here is shown
                                        // in black.
                                        if (newBalance>0){
                                            yourBalanceLabel.setTextColor(Color.BLACK)
                                            yourBalanceLabel.text="Your balance would be "+newBalance
                                        }else{
                                            yourBalanceLabel.setTextColor(Color.RED)
                                            yourBalanceLabel.text="You cant send more coins than you have"
                                        }
                                    }

                                }else{
                                    yourBalanceLabel.setTextColor(Color.BLACK)
                                    yourBalanceLabel.text="Your balance is "+coins
                                }
                            }

                        })
                        sendCoinsButton.setOnClickListener {
                            hideKeyboard()
                            // Same acceptance rule as the other send button: zero and amounts
                            // above the stored balance are refused.
                            if (coins < amountOfCoinsToSend || amountOfCoinsToSend==0.00){
                                Toast.makeText(this@SendCoin, "You cant send that many coins", Toast.LENGTH_LONG).show()
                            }else{
                                //call the request

                                var sendCoinsView:ConstraintLayout = findViewById(R.id.sendCoinsView)
                                var sendCoinsWaitingView:ConstraintLayout = findViewById(R.id.sendCoinsWaitingView)
                                var sendCoinsWaitingTextLabel:TextView = findViewById(R.id.sendCoinsWaitingTextLabel)
                                var imageview5:TextView = findViewById(R.id.imageView5)

                                val animation = AnimationUtils.loadAnimation(this@SendCoin, R.anim.rotation)
                                imageview5.startAnimation(animation)
                                sendCoinsWaitingView.visibility = View.VISIBLE
                                sendCoinsView.visibility = View.GONE
                                sendCoinsWaitingTextLabel.text="Sending $amountOfCoinsToSend to user $name ."
                                var newBalance = coins-amountOfCoinsToSend
                                callUrl(username, amountOfCoinsToSend.toString(), name, sendCoinsWaitingView,sendCoinsLayout,newBalance,balanceText)
                                //when its success display success view
                            }
                        }
                        sendCoinsLayout.setOnClickListener {
                            sendCoinsLayout.visibility = View.GONE
                        }
                        // Unlike the other path, closing here does not hide the keyboard.
                        sendCoinsButtonClose.setOnClickListener {
                            sendCoinsLayout.visibility = View.GONE
                        }
                        sendCoinsLayout.setOnClickListener {
                            sendCoinsLayout.visibility = View.GONE
                        }

                    }
                }
            }
        })
        // Shows only the first 16 of the 128 hex characters, followed by "..."; the full digest
        // appears in the popup on tap. getSHA512 always pads to 128 characters, so substring(0,16)
        // stays in range.
        usernameHash.text = getSHA512(username).substring(0,16)+"..."
        // The popup's dismiss listeners are set again on each tap; the background and the button
        // both just hide it.
        usernameHash.setOnClickListener {
            val showWalletLayout:ConstraintLayout = findViewById(R.id.showWallet)
            val showWalletDismissButton:Button = findViewById(R.id.showWalletDismissBttn)
            val showWalletHashText:TextView = findViewById(R.id.showWalletTextHash)

            showWalletLayout.visibility= View.VISIBLE
            showWalletHashText.text = getSHA512(username)
            //clicking on background to dismiss
            showWalletLayout.setOnClickListener {
                showWalletLayout.visibility = View.GONE
            }
            //dismiss button
            showWalletDismissButton.setOnClickListener {
                showWalletLayout.visibility = View.GONE
            }

        }
        //listener for the user search
        searchButton.setOnClickListener {
            hideKeyboard()
            // Empty input is stopped here with a toast, so searchUserCall never posts an empty
            // name.
            if (searchEditText.text.toString()==""){
                Toast.makeText(this, "Username cant be empty.",Toast.LENGTH_LONG).show()
            }else{
                var searched = searchEditText.text.toString()
                // Passes the list the variable holds at click time and re-reads the saved names
                // now, so a name added by an earlier search is kept when the next one is appended.
                searchUserCall(searched, searchEditText, findingUserLayout, listOfTeammates, PrefUtil.getExtraNames(this), teamRecyclerView)
            }
        }
        inviteFriendButton.setOnClickListener {
            onShareClicked(username) // inviting your friend
        }
    }
    /**
     * Opens the system share chooser with a plain-text invite that includes the user's name;
     * nothing is returned or recorded.
     */
    private fun onShareClicked(name: String?) {
        val message = "User: -> $name <- "+"invited you to join Melvelin network. https://www.coinapp.example/invite.php Its free crypto app. You will get one aditional coin for start. You can buy and sel NFTs on it."
        val sendIntent = Intent().apply {
            this.action = Intent.ACTION_SEND
            this.type="text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
            this.putExtra(Intent.EXTRA_TITLE, "Melvelin")
        }
        val shareIntent = Intent.createChooser(sendIntent, "Share Link")
        startActivity(shareIntent)
    }
    /**
     * Posts one transfer and drives the send panel to its end state. The body is a Gson-encoded
     * JSON object with sender, amount, "reciever" (the key name as the server receives it) and
     * key, the SHA-512 of the sender name joined to a fixed string. OkHttp runs these callbacks
     * off the main thread, so every view change goes through runOnUiThread. Only a 2xx reply whose
     * JSON has "transaction" equal to "Success" counts; then newBalance is saved and shown.
     * Network errors, other statuses and any other reply show the fail view.
     */
    internal fun callUrl(sender: String, amount: String, receiver:String, sendCoinsWaitingView:ConstraintLayout, sendCoinsLayout: ConstraintLayout, newBalance: Double, balanceLabel: TextView){
        // Media type label attached to the body; the content itself is the JSON string built
        // below.
        val JSON: MediaType= "text/x-markdown; charset=utf-8".toMediaType()
        //secret key variable to make shared keys on server and here in app
       var key = getSHA512(sender+"KEY_SALT_PLACEHOLDER")
        val map = mapOf(
            "sender" to sender,
            "amount" to amount,
            "reciever" to receiver,
            "key" to key
        )
        val gson = Gson()
        val postBody = gson.toJson(map)
        val body:RequestBody = postBody.toRequestBody(JSON)
        // HTTP POST to baseUrl with "transaction.php" appended.
        val request : Request = Request.Builder().url(baseUrl + "transaction.php").post(body).build()
        httpClient.newCall(request).enqueue(object: Callback{
            // Called for connection-level failures such as no network or a timeout; the panel
            // switches from waiting to the fail view, and both the OK button and the background
            // then close everything.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread{
                    sendCoinsWaitingView.visibility = View.GONE
                    var sendCoinsFAILView:ConstraintLayout = findViewById(R.id.sendCoinsFAILView)
                    var sendCoinsFAILButtonOK:Button = findViewById(R.id.sendCoinsFAILButtonOK)
                    sendCoinsFAILView.visibility = View.VISIBLE
                    sendCoinsLayout.setOnClickListener {
                        sendCoinsFAILView.visibility = View.GONE
                        sendCoinsLayout.visibility = View.GONE
                    }
                    sendCoinsFAILButtonOK.setOnClickListener {
                        sendCoinsFAILView.visibility=View.GONE
                        sendCoinsLayout.visibility=View.GONE
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                    // Non-2xx status: the response is closed because its body is never read, and
                    // the same fail view is shown.
                    if (!response.isSuccessful){
                        response.close()
                        runOnUiThread {
                            //CASE success false
                            sendCoinsWaitingView.visibility = View.GONE
                            var sendCoinsFAILView:ConstraintLayout = findViewById(R.id.sendCoinsFAILView)
                            var sendCoinsFAILButtonOK:Button = findViewById(R.id.sendCoinsFAILButtonOK)
                            sendCoinsFAILView.visibility = View.VISIBLE
                            sendCoinsLayout.setOnClickListener {
                                sendCoinsFAILView.visibility = View.GONE
                                sendCoinsLayout.visibility = View.GONE
                            }
                            sendCoinsFAILButtonOK.setOnClickListener {
                                sendCoinsFAILView.visibility=View.GONE
                                sendCoinsLayout.visibility=View.GONE
                            }
                        }
                    }else{
                        var data:JSONObject? = null
                        // string() reads and closes the body; a null body leaves data null.
                        val responsestring = response.body?.string()
                        var result:String? = null
                        if (responsestring != null) {
                             // Malformed JSON is caught and treated as no data, so the callback
                             // does not throw.
                             data = try { JSONObject(responsestring) } catch (e: JSONException) { null } }
                        // An empty object makes optString below return "", which lands in the FAIL
                        // branch, so a missing, empty or non-JSON body reads as a failed transfer.
                        if (data==null){
                             data = JSONObject()
                        }
                        result = data.optString("transaction")
                        if (result=="Success"){
                            //SUCCESS
                            runOnUiThread{
                                // Stores the balance computed at click time rather than anything
                                // from the server reply; the coins getter picks it up on its next
                                // read.
                                PrefUtil.setAmount(newBalance, this@SendCoin)
                                balanceLabel.text = "Balance: "+newBalance
                                sendCoinsWaitingView.visibility = View.GONE
                                var sendCoinsSUCCESSView: ConstraintLayout = findViewById(R.id.sendCoinsSUCCESSView)
                                var sendCoinsSUCCESSsendAnotherTransactionButton:Button = findViewById(R.id.sendCoinsSUCCESSsendAnotherTransactionButton)
                                var sendCoinsSUCCESSButtonCloseWholeView:Button=findViewById(R.id.sendCoinsSUCCESSButtonCloseWholeView)
                                sendCoinsSUCCESSView.visibility=View.VISIBLE
                                //clicking on background to dismiss
                                sendCoinsLayout.setOnClickListener {
                                    sendCoinsSUCCESSView.visibility = View.GONE
                                    sendCoinsLayout.visibility = View.GONE
                                }
                                //dismiss button
                                sendCoinsSUCCESSsendAnotherTransactionButton.setOnClickListener {
                                    sendCoinsSUCCESSView.visibility = View.GONE
                                    sendCoinsLayout.visibility=View.GONE
                                }
                                // Besides closing the panels, this button starts a new MainPage
                                // activity.
                                sendCoinsSUCCESSButtonCloseWholeView.setOnClickListener {
                                    runOnUiThread{sendCoinsSUCCESSView.visibility = View.GONE
                                        sendCoinsLayout.visibility=View.GONE
                                        startActivity(Intent(this@SendCoin, MainPage::class.java))
                                    }

                                }
                            }
                        }else{
                            //FAIL
                            runOnUiThread{
                                sendCoinsWaitingView.visibility = View.GONE
                                var sendCoinsFAILView:ConstraintLayout = findViewById(R.id.sendCoinsFAILView)
                                var sendCoinsFAILButtonOK:Button = findViewById(R.id.sendCoinsFAILButtonOK)
                                sendCoinsFAILView.visibility = View.VISIBLE
                                sendCoinsLayout.setOnClickListener {
                                    sendCoinsFAILView.visibility = View.GONE
                                    sendCoinsLayout.visibility = View.GONE
                                }
                                sendCoinsFAILButtonOK.setOnClickListener {
                                    sendCoinsFAILView.visibility=View.GONE
                                    sendCoinsLayout.visibility=View.GONE
                                }
                            }
                        }

                    }
            }
        })

    }
    /**
     * Hides the on-screen keyboard from whichever view has focus; if none has focus, only the
     * window mode below is changed.
     */
    internal fun hideKeyboard(){
        val view: View? = this.currentFocus
        if (view!=null){
            val imm:InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken,0)
        }
        // Also asks the window to keep the keyboard hidden, on top of the one-off hide above.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }
    /**
     * Looks up a user by name on the server and shows either the found or the not-found panel
     * inside findingUserLayout. Posts {"name": name} to getUser.php; the user counts as found only
     * for a 2xx status whose JSON has "exist" equal to "1". Network errors, other statuses and
     * unparsable bodies all show the not-found panel. On Add, the name is appended to
     * listOfTeammates and to extraNames, and the result is saved with PrefUtil.
     */
    private fun searchUserCall(
        name: String,
        searchText: EditText,
        findingUserLayout: ConstraintLayout,
        listOfTeammates: MutableList<Team>?,
        extraNames: String,
        contactRecyclerView: RecyclerView
    ){
        val JSON:MediaType = "text/x-markdown; charset=utf-8".toMediaType()

        val map = mapOf(
            "name" to name
        )
        val gson = Gson()
        val postBody = gson.toJson(map)

        val body:RequestBody = postBody.toRequestBody(JSON)
        // Same POST-with-JSON pattern as callUrl, sent to "getUser.php".
        val request : Request = Request.Builder().url(baseUrl + "getUser.php").post(body).build()
        httpClient.newCall(request).enqueue(object: Callback{
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread{
                    findingUserLayout.visibility = View.VISIBLE
                    var userNotFound: ConstraintLayout = findViewById(R.id.userNotFound)
                    var userNotFoundDismissBttn:Button = findViewById(R.id.userNotFoundDismissBttn)
                    userNotFound.visibility=View.VISIBLE
                    userNotFoundDismissBttn.setOnClickListener {
                        userNotFound.visibility = View.GONE
                        findingUserLayout.visibility = View.GONE
                    }
                    findingUserLayout.setOnClickListener {
                        findingUserLayout.visibility = View.GONE
                        userNotFound.visibility = View.GONE
                    }
                }

            }

            // Mirrors callUrl's reply handling: close and show the not-found panel on a non-2xx
            // status, otherwise parse the body leniently.
            override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful){
                        response.close()
                        runOnUiThread{
                            findingUserLayout.visibility = View.VISIBLE
                            var userNotFound: ConstraintLayout = findViewById(R.id.userNotFound)
                            var userNotFoundDismissBttn:Button = findViewById(R.id.userNotFoundDismissBttn)
                            userNotFound.visibility=View.VISIBLE
                            userNotFoundDismissBttn.setOnClickListener {
                                userNotFound.visibility = View.GONE
                                findingUserLayout.visibility = View.GONE
                            }
                            findingUserLayout.setOnClickListener {
                                findingUserLayout.visibility = View.GONE
                                userNotFound.visibility = View.GONE
                            }
                        }

                        //case success = false

                    }else
                    {
                        //response body has exist:1 if the user exists
                        var data:JSONObject? = null
                        val responsestring = response.body?.string()
                        var result:String? = null
                        if (responsestring != null) {
                            data = try { JSONObject(responsestring) } catch (e: JSONException) { null } }
                        if (data==null){
                            data = JSONObject()
                        }
                        // Any reply without "exist" equal to the string "1" (including "0", a
                        // missing key, or an unparsable body turned into an empty object) is
                        // treated as not found.
                        result = data.optString("exist")
                        if (result == "1"){
                            //Success
                            runOnUiThread{
                                findingUserLayout.visibility = View.VISIBLE
                                //User found!
                                var userName = searchText.text.toString()
                                // The name is read again from the search field when the reply
                                // arrives, not taken from the name that was sent; the wallet id
                                // shown is the full 128-character SHA-512 hex, as in the header
                                // popup.
                                var walletId = getSHA512(userName)
                                var userFoundCancelBtn:Button = findViewById(R.id.userFoundCancelBtn)
                                var userFoundAddBtn:Button = findViewById(R.id.userFoundAddBtn)
                                var userFound: ConstraintLayout = findViewById(R.id.userFound)
                                var userFoundUsernameLabel:TextView=findViewById(R.id.userFoundUsernameLabel)
                                var userFoundBalanceLabel:TextView =  findViewById(R.id.userFoundBalanceLabel)
                                userFoundUsernameLabel.text=searchText.text.toString()
                                userFoundBalanceLabel.text="Wallet id: "+walletId

                                userFound.visibility=View.VISIBLE
                                //Cancel button to dismiss
                                userFoundCancelBtn.setOnClickListener {

                                    findingUserLayout.visibility = View.GONE
                                    userFound.visibility = View.GONE
                                }
                                findingUserLayout.setOnClickListener {
                                    findingUserLayout.visibility = View.GONE
                                    userFound.visibility = View.GONE
                                }
                                // Adds to the list object passed in and refreshes the adapter; a
                                // null list only skips the in-memory add, and the name is still
                                // saved.
                                userFoundAddBtn.setOnClickListener {
                                    if (listOfTeammates!=null){
                                        listOfTeammates.add(Team(searchText.text.toString(), null))

                                    }
                                    //remember the added name
                                    val names = extraNames+searchText.text.toString()+";;"
                                    // Appends the name plus ";;" to the string read at click time,
                                    // so "anna;;" becomes "anna;;bob;;", matching the split in
                                    // onCreate.
                                    PrefUtil.setExtraNames(names,this@SendCoin)

                                    contactRecyclerView.adapter?.notifyDataSetChanged()
                                    // Clears the field so the next search starts empty.
                                    searchText.setText(null)
                                    findingUserLayout.visibility = View.GONE
                                    userFound.visibility = View.GONE
                                }
                            }
                        }else{
                            //FAIL
                            runOnUiThread{
                                findingUserLayout.visibility = View.VISIBLE
                                var userNotFound: ConstraintLayout = findViewById(R.id.userNotFound)
                                var userNotFoundDismissBttn:Button = findViewById(R.id.userNotFoundDismissBttn)
                                userNotFound.visibility=View.VISIBLE
                                userNotFoundDismissBttn.setOnClickListener {
                                    userNotFound.visibility = View.GONE
                                    findingUserLayout.visibility = View.GONE
                                }
                                findingUserLayout.setOnClickListener {
                                    findingUserLayout.visibility = View.GONE
                                    userNotFound.visibility = View.GONE
                                }
                            }

                        }

                    }
                }


        })

    }

    /**
     * Returns the SHA-512 digest of the input's UTF-8 bytes as lowercase hex, always 128
     * characters long.
     */
    private fun getSHA512(password:String):String
    {
        var dig = MessageDigest.getInstance("SHA-512") //algoritmus
        val array = dig.digest(password.toByteArray())// prevod na byteArray
        // BigInteger(1, ...) reads the 64 bytes as a positive number, and its hex form drops
        // leading zeros; padStart puts them back. A digest whose first byte is 0x0a yields 127
        // characters starting with "a", and the pad restores the leading "0".
        return BigInteger(1, array).toString(16).padStart(128, '0') // na string
    }
}
