/*
 * Runs the main screen: a countdown session that raises a local coin balance while it runs, plus
 * news, incoming transfers, bonuses, invites, password setup and rewarded or interstitial ads.
 * onCreate binds views, fires Retrofit and OkHttp requests whose callbacks add to coins and save
 * it through PrefUtil, and wires the buttons. coins, timerState, secondsRemaining and coefficient
 * are shared by the countdown, the ad callbacks and the network callbacks. onPause saves the timer
 * state and sets an exact alarm. onResume then calls initTimer, which reads that state back,
 * credits the time spent away and either resumes or finishes the countdown.
 */
package com.Melvelin

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.gson.Gson

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
/**
 * Log tag used when showing the rewarded ad throws.
 */
const val TAG = "MainActivity"


/**
 * Implementing both ad listener interfaces lets this one activity receive callbacks from the
 * rewarded ad and from the interstitial.
 */
class MainPage : AppCompatActivity() , MaxRewardedAdListener, MaxAdListener  {
    /**
     * One OkHttp client is shared by every raw request in this class: bonus, rate, password check,
     * password set, coin update and email.
     */
    private val httpClient = OkHttpClient()

    /**
     * The running balance. It is overwritten from PrefUtil in onCreate and initTimer, raised by
     * ticks, transfers, bonuses and mining entries, and written back with PrefUtil.setAmount.
     */
    private var coins: Double = 1.0
    /**
     * The active countdown; startTimer replaces it and onPause cancels it.
     */
    private var timer: CountDownTimer? = null

    /**
     * Saved in onPause and reloaded in initTimer; it decides whether a resume restarts the
     * countdown.
     */
    private var timerState = TimerState.Stopped
    /**
     * Seconds left in the current session, rewritten on every tick. onPause saves it, and
     * initTimer subtracts the time spent away from it.
     */
    private var secondsRemaining = 0L
    /**
     * Coins per hour of running countdown. updateCountdownUI adds coefficient / 3600 on each call,
     * and startTimer raises any value below 1.0 to 1.0.
     */
    private var coefficient: Float = 0.2F
    private var userName: String = ""
    private lateinit var rewardedAd: MaxRewardedAd
    private lateinit var startMining:Button
    private lateinit var balance:TextView
    /**
     * Exponent for the rewarded-ad reload backoff. It is a Double so it can feed pow and min, and
     * it goes back to 0 once a rewarded ad is ready.
     */
    private var retryAttempt = 0.0
    /**
     * Set only by createInterstitialAd, so it stays null until the stored start count triggers
     * one.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    private var mAdIsLoading = false
    private lateinit var recyclerView: RecyclerView
    /**
     * Shared by reference with MiningsAdapter, so changes here show after notifyDataSetChanged.
     * Rewarded ads add entries, and each entry is cashed in for 5 coins.
     */
    private  val listOfMinings = mutableListOf<Mining>()
    private lateinit var timeCountTillEnd: TextView

    /**
     * Its max is the session length in seconds and its progress the elapsed seconds.
     */
    private lateinit var progress_countdown: MaterialProgressBar
    private var retryAttemptinterestitial = 0.0
    /**
     * Full session length in seconds, used as the progress bar maximum and to compute elapsed
     * progress.
     */
    private var timerLengthSeconds: Long = 0
    private val appKey: String = "YOUR_APP_KEY"



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_page)
        // The name and rate come from PrefUtil before any request below uses them; userName
        // identifies the user in most server calls.
        userName = PrefUtil.getName(this)
        coefficient = PrefUtil.getCoefficient(this)
        balance = findViewById(R.id.balanceText)

        // MAX mediation is selected before the SDK initializes; the init callback does nothing
        // with the configuration.
        AppLovinSdk.getInstance( this ).setMediationProvider( "max" )
        AppLovinSdk.getInstance( this ).initializeSdk { configuration: AppLovinSdkConfiguration ->

        }
        rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", this )


        // The rewarded ad reports to this activity and starts loading at once, so it may be ready
        // by the first tap on the start button.
        rewardedAd.setListener(this)

        rewardedAd.loadAd()

        // Retrofit delivers these callbacks on the main thread, so the adapter is set directly. A
        // failure or a null body leaves the news list empty.
        GetNews.getNews().getNews().enqueue(object : Callback<List<News>> {
            override fun onFailure(call: Call<List<News>>, t: Throwable) {
            }
            override fun onResponse(call: Call<List<News>>, response: Response<List<News>>) {
               var news = response.body()
                if (news != null) {
                    val recyclerView: RecyclerView = findViewById(R.id.newsRW)
                    val mLayoutManager = LinearLayoutManager(this@MainPage)
                    mLayoutManager.orientation = LinearLayoutManager.VERTICAL
                    recyclerView.layoutManager =  mLayoutManager
                    // Directory path with a trailing separator, handed to NewsAdapter.
                    val dir = getExternalFilesDir(null)
                            ?.getAbsolutePath() + File.separator
                    // Tapping any news item opens a dialog that back or outside taps cannot close.
                    // Yes opens a web page in an outside app through ACTION_VIEW, and No closes
                    // the dialog.
                    recyclerView.adapter = NewsAdapter(this@MainPage, news, dir) { _ ->
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this@MainPage);
                        builder.setMessage("Are you leaving Melvelin application?");
                        builder.setTitle("To read this article upgrade to full vesrion.")
                        builder.setCancelable(false)
                        builder.setPositiveButton(
                                 "Yes"
                        ) { dialog, which ->
                            val i = Intent(Intent.ACTION_VIEW)
                            i.setData(Uri.parse("https://app-backend.example/"))
                            startActivity(i)
                        }
                        builder.setNegativeButton(
                                "No"
                        ) { dialog, which -> dialog.cancel() }
                        val alert: AlertDialog = builder.create();
                        alert.show();
                    }
                }

            }
        })
       // Fetches balance changes for the stored user id. If any arrive, they are listed in the
       // transfer panel, added to coins and saved.
       GetNFTTransaction.getNFTTransaction().getNFTTransaction(PrefUtil.getUserId(this)).enqueue(object : Callback<List<NFTTransaction>> {
            override fun onFailure(call: Call<List<NFTTransaction>>,t: Throwable) {
                print("fail")
            }
            override fun onResponse(call: Call<List<NFTTransaction>>, response: Response<List<NFTTransaction>>) {
                val changes = response.body()
                if (changes != null) {
                    // An empty list leaves the panel hidden and the balance untouched.
                    if(changes.size >= 1){
                        runOnUiThread{
                            val mainPageShowSendAmount:ConstraintLayout = findViewById(R.id.mainPageShowSendAmount)
                            val showWalletDismissBttn:Button = findViewById(R.id.showWalletDismissBttn)
                            val mainPageSendFromUser:TextView = findViewById(R.id.mainPageSendFromUser)
                            mainPageShowSendAmount.visibility = View.VISIBLE;
                            var message = ""
                            // A positive change is worded as received coins and anything else as a
                            // purchase. All of them are summed into coins, so changes 5 and -2 add
                            // 3 in total.
                            changes.forEach { el ->
                                if (el != null) {
                                    if(el.change.toDouble() > 0.0){
                                        message += ("You recieved "+el.change+" Melvelin coins  \n \n")
                                    }else{
                                        message += (""+el.change+" for buying NFT \n \n")
                                    }
                                    var num = el.change.toDoubleOrNull()
                                    if (num != null) {
                                        coins += num
                                    }
                                }

                            }
                            mainPageSendFromUser.setText(message)
                            // At most four decimals are shown, so 12.345678 displays as 12.3457.
                            balance.setText(DecimalFormat("#.####").format(coins))
                            // Saving right away keeps the addition when initTimer next reloads
                            // coins from PrefUtil.
                            PrefUtil.setAmount(coins, this@MainPage)
                            // Either a tap on the backdrop or the dismiss button hides the panel.
                            mainPageShowSendAmount.setOnClickListener {
                                mainPageShowSendAmount.visibility = View.GONE
                            }
                            showWalletDismissBttn.setOnClickListener {
                                mainPageShowSendAmount.visibility = View.GONE
                            }
                        }
                    }
                }

            }
        })
        // Fills the same panel with coins sent by other users, looked up by userName.
        GetTransaction.getTransaction().getTransaction(userName).enqueue(object : Callback<List<Transaction>> {
            override fun onFailure(call: Call<List<Transaction>>,t: Throwable) {
                print("fail")
            }
            override fun onResponse(call: Call<List<Transaction>>, response: Response<List<Transaction>>) {
                val transactions = response.body()
                if (transactions != null) {
                    if(transactions.size >= 1){
                        runOnUiThread{
                            val mainPageShowSendAmount:ConstraintLayout = findViewById(R.id.mainPageShowSendAmount)
                            val showWalletDismissBttn:Button = findViewById(R.id.showWalletDismissBttn)
                            val mainPageSendFromUser:TextView = findViewById(R.id.mainPageSendFromUser)
                            mainPageShowSendAmount.visibility = View.VISIBLE;
                            var message = ""
                            transactions.forEach { el ->
                                if (el != null) {
                                    message += ("You recieved "+el.amount+" Melvelin coins from User "+el.sender+". \n \n")
                                    // abs counts every amount as income: -3 and 3 both add 3.
                                    coins += abs(el.amount.toDouble())
                                }
                            }
                            mainPageSendFromUser.setText(message)
                            balance.setText(DecimalFormat("#.####").format(coins))
                            PrefUtil.setAmount(coins, this@MainPage)
                            mainPageShowSendAmount.setOnClickListener {
                                mainPageShowSendAmount.visibility = View.GONE
                            }
                            showWalletDismissBttn.setOnClickListener {
                                mainPageShowSendAmount.visibility = View.GONE
                            }
                        }
                    }
                }

            }
        })
        var joinTeamTextViewBtn:TextView = findViewById(R.id.joinTeamTextViewBtn)
        joinTeamTextViewBtn.setOnClickListener {
            // This overlay is also used by the bonus popup. Here it opens with the email form
            // visible and the invite layout hidden.
            val mainPageBonusRecived:ConstraintLayout = findViewById(R.id.mainPageShowBonusRecived)
            val  inviteUserLayout:ConstraintLayout = findViewById(R.id.showBonusRecivedView)
            val  emailLayout:ConstraintLayout = findViewById(R.id.sendEmailView)
            mainPageBonusRecived.visibility = View.VISIBLE;
            inviteUserLayout.visibility = View.GONE;
            emailLayout.visibility = View.VISIBLE;
            var inviteBttn: Button = findViewById(R.id.sendEmailBttn)
            // An empty address turns the hint red and keeps the form open. Otherwise the address
            // goes to sendEmail, the keyboard is hidden and the overlay returns to its invite
            // layout before closing.
            inviteBttn.setOnClickListener {
                var sendEmailEditText:EditText = findViewById(R.id.sendEmailEditText)
                if(sendEmailEditText.text.toString() == ""){
                    sendEmailEditText.hint = "Please fill in your email adress"
                    sendEmailEditText.setHintTextColor(Color.RED);
                    return@setOnClickListener;
                }
                sendEmail(userName,sendEmailEditText.text.toString())
                hideKeyboard()
                mainPageBonusRecived.visibility = View.GONE;
                inviteUserLayout.visibility = View.VISIBLE;
                emailLayout.visibility = View.GONE;
            }
            // A tap on the backdrop closes the overlay and resets its two inner layouts to the
            // invite state.
            mainPageBonusRecived.setOnClickListener {
                mainPageBonusRecived.visibility = View.GONE;
                inviteUserLayout.visibility = View.VISIBLE;
                emailLayout.visibility = View.GONE;
            }
        }
        Log.e("NAME", userName);
        // Loads the saved balance. The asynchronous callbacks above can only touch coins on the
        // main thread after onCreate returns, so their additions land on top of this value.
        coins = PrefUtil.getAmount(this);
        // Posts the user name as a form to the bonus endpoint. OkHttp calls back on a background
        // thread, so the balance and view changes are wrapped in runOnUiThread.
        var formBody = FormBody.Builder()
            .add("name",userName)
            .build();
        var request = Request.Builder()
            .post(formBody)
            .url(baseUrl + "getBonusNew.php")
            .build();
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                print("fail")
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
              var str = response.body?.string()
              // A null body becomes an empty JSON object, and a missing "bonus" key falls back to
              // "0".
              val json =  str?.let { JSONObject(it) } ?: JSONObject()
                var num = "0";
                try{
                    num = json.getString("bonus")
                }catch (e: JSONException){
                    num = "0"
                }
                val checkNum = num.toFloatOrNull()
                // Only a value that parses, is non-empty and is not the literal "0" is credited.
                // For example, "2.5" adds 2.5, while "abc" or "0" add nothing.
                if(checkNum !=  null && num != "" && num != "0") {
                    runOnUiThread {
                        coins += checkNum
                        val mainPageBonusRecived:ConstraintLayout = findViewById(R.id.mainPageShowBonusRecived)
                        val mainPageBonusRecivedText:TextView = findViewById(R.id.mainPageBonusRecivedText)
                        val inviteUserAndDesmissBttn:Button = findViewById(R.id.inviteUserAndDesmissBttn)
                        mainPageBonusRecived.visibility = View.VISIBLE;
                        mainPageBonusRecivedText.text = "You recived bonus: " + checkNum + " Melvelin coins";
                        balance.setText(DecimalFormat("#.####").format(coins))
                        PrefUtil.setAmount(coins, this@MainPage)
                        mainPageBonusRecived.setOnClickListener {
                            mainPageBonusRecived.visibility = View.GONE
                        }
                        // This button opens the share sheet before hiding the popup.
                        inviteUserAndDesmissBttn.setOnClickListener {
                            onShareClicked()
                            mainPageBonusRecived.visibility = View.GONE
                        }
                    }
                }
            }
        })
        var formBody2 = FormBody.Builder()
            .add("name",userName)
            .build();
        val request2 = Request.Builder()
            .post(formBody2)
            .url(baseUrl + "getRateNew.php")
            .build();
        // Fetches a new rate. A reply without "coefficient" keeps the current value, and one that
        // parses replaces it: "1.5" makes each running hour worth 1.5 coins.
        httpClient.newCall(request2).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) { print("fail") }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val str = response.body?.string()
                val json =  str?.let { JSONObject(it) } ?: JSONObject()
                var str2 = "";
                try{
                    str2 = json.getString("coefficient");
                }catch (e: JSONException){
                    return;
                }
                if(str2 != ""){
                    val num = str2.toFloatOrNull()
                    if (num != null)  coefficient = num
                }

            }
        });
        startMining = findViewById(R.id.startMining)
        balance = findViewById(R.id.balanceText)
        val button = findViewById<Button>(R.id.inviteButton)
        val imageView3: TextView = findViewById(R.id.imageView3)
        // The expand animation is started on imageView3 and the invite button further down.
        val animation = AnimationUtils.loadAnimation( this, R.anim.view_expand )
        timeCountTillEnd  = findViewById(R.id.timeCountTillEnd)
        progress_countdown = findViewById(R.id.timeMainProgressBar)
        balance.setText(DecimalFormat("#.####").format(coins))
        val anim = ObjectAnimator.ofPropertyValuesHolder(
            button,
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        )

        // The invite button scales to 1.2x. With repeatCount 5 and REVERSE it makes six 310 ms
        // passes, about 1.86 s, and the last pass returns it to normal size.
        anim.duration = 310
        anim.repeatCount = 5
        anim.repeatMode = ObjectAnimator.REVERSE

        recyclerView = findViewById(R.id.miningThread);
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager =mLayoutManager
        // Tapping a mining entry removes it, credits 5 coins, toasts the new balance and saves it.
        recyclerView.adapter = MiningsAdapter(this, listOfMinings, { mining ->
            listOfMinings.remove(mining)
            recyclerView.adapter?.notifyDataSetChanged()
            coins += 5.0
            Toast.makeText(this, "Balance: "+coins, Toast.LENGTH_LONG).show()
            PrefUtil.setAmount(coins, this@MainPage)
        })

        var whitepaperButton = findViewById<TextView>(R.id.whitepaperButton)
        // Opens a document link in an outside viewer through ACTION_VIEW.
        whitepaperButton.setOnClickListener {
            val url = "https://app-backend.example/whitepaper.pdf"
            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse(url))
            startActivity(i)
        }
        val sendCoins = findViewById<ImageView>(R.id.sendCoins)
        val buyNFT = findViewById<ImageView>(R.id.buyNFT);
        val userHoldings = findViewById<ImageView>(R.id.userHoldings)

        imageView3.startAnimation(animation)
        button.startAnimation(animation)
        buyNFT.setOnClickListener {
            listOfMinings.forEach {
                coins += 5
            }
            listOfMinings.clear()
            recyclerView.adapter?.notifyDataSetChanged()
            PrefUtil.setAmount(coins, this@MainPage)
            startActivity(Intent(this@MainPage,Store::class.java));
        }
        userHoldings.setOnClickListener {
            listOfMinings.forEach {
                coins += 5
            }
            listOfMinings.clear()
            recyclerView.adapter?.notifyDataSetChanged()
            PrefUtil.setAmount(coins, this@MainPage)
            startActivity(Intent(this@MainPage,Purchases::class.java))
        }
        // Before the send screen opens, every pending mining entry is cashed in at 5 coins (three
        // entries add 15). The list is then cleared and the balance saved.
        sendCoins.setOnClickListener {
            listOfMinings.forEach {
                coins += 5
            }
            listOfMinings.clear()
            recyclerView.adapter?.notifyDataSetChanged()
            PrefUtil.setAmount(coins, this@MainPage)
            startActivity(Intent(this@MainPage,SendCoin::class.java));
        }
        button.setOnClickListener { onShareClicked() }
        // Each tap pulses the invite button and posts the current balance through sendAmount
        // before anything else.
        startMining.setOnClickListener {

            anim.start()
            sendAmount(userName,coins)

            // checkPermission returns false right after requesting a missing permission, so the
            // user must tap again once it is granted.
            if(checkPermission(Manifest.permission.INTERNET,101)) {
              // Only a session that is not running starts here; a tap during a run goes straight
              // to the rewarded-ad offer.
              if(timerState != TimerState.Running){
                      startTimer()
                      timerState = TimerState.Running
                      // The stored start count goes 1, then 2. On the third start it reaches 3,
                      // which loads an interstitial and stores 0.
                      var countAds = PrefUtil.getCountAds(this)
                      countAds++
                      if(countAds > 2 ){
                        createInterstitialAd()
                        countAds = 0
                      }
                      PrefUtil.setCountAds(countAds, this)
              }
                if(timerState == TimerState.Running){
                    // A loaded rewarded ad is shown; its reward adds a mining entry in
                    // onUserRewarded.
                    if( rewardedAd.isReady ) {
                        try{
                            rewardedAd.showAd()
                        }catch ( e: Error){
                           Log.d(TAG, e.toString())
                        }
                    }
                    else
                        startMining.text = "Running"
                }

            }
        }
        try{
            // Checks with the server whether the account has a password and offers to create one
            // if not.
            callPasswordUrl(userName)
        }catch(err:Error){}

        buyNFT.setOnClickListener {
            startActivity(Intent(this@MainPage,Store::class.java));
        }
        userHoldings.setOnClickListener {
            startActivity(Intent(this@MainPage,Purchases::class.java))
        }
    }

    /**
     * Builds and loads a new interstitial on each call. onAdLoaded shows it when loading
     * completes, but only if no rewarded ad is ready.
     */
    private fun createInterstitialAd() {
        interstitialAd =
                MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID",this)
        interstitialAd!!.setListener(this)
        interstitialAd!!.loadAd()
    }

    /**
     * Posts {"name": userName} as JSON, labelled text/x-markdown, to hashPassword.php. Only a
     * successful reply whose "exist" is "0" shows the create-password button and wires its form.
     */
    private fun callPasswordUrl(userName: String) {
        val textType= "text/x-markdown; charset=utf-8".toMediaType()
        var map:MutableMap<String,String> = mutableMapOf("name" to userName)
        val gson = Gson()
        val json = gson.toJson(map)
        val body: RequestBody = json.toRequestBody(textType)
        var url = baseUrl + "hashPassword.php";
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build();
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {

                if (response.isSuccessful) {
                    val str = response.body?.string()
                    val json =  str?.let { JSONObject(it) } ?: JSONObject()
                    if (json.getString("exist") == "0") {
                            runOnUiThread {
                                Toast.makeText(this@MainPage, "To make your account more secure, please add password.", Toast.LENGTH_LONG).show()
                                val createPasswordButton: Button =
                                        findViewById(R.id.createPasswordButton)
                                createPasswordButton.visibility = View.VISIBLE
                                // The button opens the password overlay. A non-empty password is
                                // handed to sendPassword, and the form gives way to a spinning
                                // waiting view until the reply arrives.
                                createPasswordButton.setOnClickListener {
                                    val createPWCoinsLayout: ConstraintLayout =
                                            findViewById(R.id.createPWCoinsLayout)
                                    val sendPasswordView: ConstraintLayout =
                                            findViewById(R.id.sendPasswordView)
                                    val sendPasswordEditText: EditText = findViewById(R.id.sendPASSWORDEditText)
                                    val sendPasswordButton: Button = findViewById(R.id.sendPasswordButton)
                                    val sendPasswordButtonClose: Button = findViewById(R.id.sendPasswordButtonClose)
                                    val sendPasswordMainWaitingView: ConstraintLayout = findViewById(R.id.sendPasswordMainWaitingView)
                                    createPWCoinsLayout.visibility = View.VISIBLE
                                    sendPasswordView.visibility = View.VISIBLE
                                    sendPasswordButton.setOnClickListener {
                                        if (sendPasswordEditText.text.toString() == "") {
                                            Toast.makeText(this@MainPage," Fill in password",Toast.LENGTH_LONG).show()
                                            return@setOnClickListener
                                        }
                                        sendPassword(userName, sendPasswordEditText.text.toString(),sendPasswordMainWaitingView,createPWCoinsLayout)
                                        sendPasswordView.visibility = View.GONE
                                        sendPasswordMainWaitingView.visibility = View.VISIBLE;
                                        var imageView5PasswordMain: TextView = findViewById(R.id.imageView5PasswordMain)
                                        var animation:Animation =  AnimationUtils.loadAnimation( this@MainPage, R.anim.rotation )
                                        imageView5PasswordMain.startAnimation(animation)
                                        hideKeyboard()
                                    }
                                    // Close hides the form and its overlay without sending
                                    // anything.
                                    sendPasswordButtonClose.setOnClickListener{
                                        sendPasswordView.visibility = View.GONE
                                        createPWCoinsLayout.visibility = View.GONE
                                        hideKeyboard()
                                    }
                                    createPWCoinsLayout.setOnClickListener {
                                        createPWCoinsLayout.visibility = View.GONE
                                        hideKeyboard()
                                    }

                                }
                            }
                    }
                }
            }
        })
    }
    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false without waiting for the answer.
     */
    private fun checkPermission(permission: String,requestCode: Int): Boolean {
        // Checking if the app has required permission

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,arrayOf(permission),requestCode);
            return false;
        }

        return true;
    }
    /**
     * Posts the name and the given balance as JSON to updateCoins.php. The reply body is not read,
     * and a network failure does nothing.
     */
    private fun sendAmount(userName: String, coins: Double) {
        val textType= "text/x-markdown; charset=utf-8".toMediaType()
        var map:MutableMap<String,Any> = mutableMapOf("name" to userName, "coins" to coins)
        val gson = Gson()
        val json = gson.toJson(map)
        val body: RequestBody = json.toRequestBody(textType)
        var url = baseUrl + "updateCoins.php";
        var request = Request.Builder()
            .url(url)
            .post(body)
            .build();
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                if (!response.isSuccessful) {
                    runOnUiThread {
                        // Here coins is the value passed in when the request was built, not the
                        // field. Only values strictly between 10 and 20, such as 15.0, show a
                        // toast; 10.0 or 20.0 show none.
                        if(coins < 20 && coins > 10)
                        {
                            Toast.makeText(this@MainPage, "Something went wrong", Toast.LENGTH_LONG).show()
                            PrefUtil.setErrorCount(PrefUtil.getErrorCount(this@MainPage) + 1,this@MainPage)
                        }
                    }
                }else{
                    runOnUiThread {
                        if(coins < 20 && coins > 10)
                        {
                            Toast.makeText(this@MainPage, "Coins requested ongoing.", Toast.LENGTH_LONG).show()
                            PrefUtil.setErrorCount(PrefUtil.getErrorCount(this@MainPage) + 1,this@MainPage)
                        }
                    }

                }
            }
        })
    }
    /**
     * Posts name and mail as JSON to addHelper.php and toasts the outcome on the UI thread. A
     * network failure shows no message.
     */
    private fun sendEmail(userName: String, email: String) {
        val textType= "text/x-markdown; charset=utf-8".toMediaType()
        var map:MutableMap<String,Any> = mutableMapOf("name" to userName, "mail" to email);
        val gson = Gson()
        val json = gson.toJson(map)
        val body: RequestBody = json.toRequestBody(textType)
        var url = baseUrl + "addHelper.php";
        var request = Request.Builder()
            .url(url)
            .post(body)
            .build();
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                if (!response.isSuccessful) {
                    runOnUiThread {
                        Toast.makeText(this@MainPage, "Error while sending email, please  try later.", Toast.LENGTH_LONG).show()
                    }
                }else{
                    runOnUiThread {
                        Toast.makeText(this@MainPage, "Email sent successfully", Toast.LENGTH_LONG).show()
                    }

                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // initTimer must run before removeAlarm. removeAlarm resets the saved alarm time to 0, and
        // initTimer needs that time to subtract and credit the seconds spent away.
        initTimer()
        removeAlarm(this)
        NotificationUtil.hideTimerNotification(this)
        // A running session's button label depends on whether a rewarded ad is ready.
        if(  timerState == TimerState.Running){
            if( rewardedAd.isReady ) startMining.text = "Watch ads and start separate thread. "
            else
                startMining.text = "Running"
        }

    }

    override fun onPause() {
        super.onPause()

        // A CountDownTimer does not tick while paused, so a running one is cancelled. An exact
        // alarm and a notification are set for the moment it would end.
        if(timerState == TimerState.Running){
            timer?.cancel()
            // setAlarm returns the wake-up time in milliseconds, which is handed to the running
            // notification.
            val wakeUpTime = setAlarm(this,getNowSeconds(),secondsRemaining)
            NotificationUtil.showTimerRunning(this,wakeUpTime)
        }
        // Every value initTimer reads back is saved here, whether or not the countdown runs, and
        // the balance is also posted to the server.
        sendAmount(userName,coins)
        PrefUtil.setCoefficient(coefficient,this)
        PrefUtil.setPreviousTimerLengthSeconds(timerLengthSeconds,this)
        PrefUtil.setSecondsRemaining(secondsRemaining,this)
        PrefUtil.setTimerState(timerState,this)
        PrefUtil.setAmount(coins, this@MainPage)
    }
    override fun onBackPressed() {
        // Back moves the whole task to the background instead of finishing the activity.
        moveTaskToBack(true)
    }

    /**
     * Rebuilds the session from PrefUtil. A stopped state gets a fresh length; otherwise the
     * previous length is kept so the progress bar's maximum matches.
     */
    private fun initTimer(){
        timerState = PrefUtil.getTimerState(this)
        coins = PrefUtil.getAmount(this)

        if(timerState == TimerState.Stopped)
            setNewTimerLength()
        else
            setPreviousTimerLength()
        // Running or paused sessions resume from the saved seconds; a stopped one starts from the
        // full length.
        secondsRemaining = if (timerState == TimerState.Running || timerState == TimerState.Paused)
            PrefUtil.getSecondsRemaining(this)
        else
            timerLengthSeconds
        val alarmSetTime = PrefUtil.getAlarmSetTime(this)
        // alarmSetTime is nonzero only while an alarm set in onPause is still recorded. For
        // example, 3600 saved seconds and 600 s away leave 3000, and a saved coefficient of 1.8
        // (0.0005 per second) credits 0.3.
        if(alarmSetTime > 0)
        {
            secondsRemaining -= getNowSeconds() - alarmSetTime
            val coinsPerSecond:Float = PrefUtil.getCoefficient(this) / 3600
            // abs turns the negative alarmSetTime - now into elapsed seconds; the rate here is the
            // saved coefficient, not the field.
            coins += abs((coinsPerSecond * (alarmSetTime - getNowSeconds() ))).toDouble()
        }
        // If time ran out while away, or none was left, the session finishes. Otherwise a running
        // session restarts its CountDownTimer from the reduced secondsRemaining.
        if(secondsRemaining <= 0)
            onTimerFinished()
        else if (timerState == TimerState.Running) {
            startTimer()
            updateCountdownUI()
        }
    }
    /**
     * Resets to a stopped, full-length session and saves that length as the remaining seconds. It
     * then refreshes the display and posts the balance.
     */
    private fun onTimerFinished(){
        timerState =  TimerState.Stopped
        setNewTimerLength()
        startMining.text = "Start"
        progress_countdown.progress = 0
        PrefUtil.setSecondsRemaining(timerLengthSeconds,this)
        secondsRemaining = timerLengthSeconds
        updateCountdownUI()
        sendAmount(userName,coins)
    }
    private fun setPreviousTimerLength(){
        timerLengthSeconds = PrefUtil.getPreviousTimerLengthSeconds(this)
        // The progress maximum follows the restored length so elapsed progress stays in range.
        progress_countdown.max =  timerLengthSeconds.toInt()
    }

    /**
     * Marks the session running and starts a one-second CountDownTimer from secondsRemaining, so
     * callers must set secondsRemaining first. onFinish resets through onTimerFinished.
     */
    private fun startTimer(){
        timerState = TimerState.Running
        if( rewardedAd.isReady ) startMining.text = "Watch ads and start separate thread."
        else
            startMining.text = "Running"
        // Floors the rate at 1 coin per hour of countdown, so a fetched 0.5 becomes 1.0.
        if(coefficient  < 1.0F) coefficient = 1.0F

        timer = object: CountDownTimer(secondsRemaining*1000, 1000){
            override fun onFinish() = onTimerFinished()

            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction: 59999 ms left gives 59.
                secondsRemaining = millisUntilFinished /1000
                updateCountdownUI()
            }
        }.start()

    }
    private fun setNewTimerLength(){
        // The stored length is multiplied by 60, so a stored 30 gives 1800 seconds and a progress
        // maximum of 1800.
        timerLengthSeconds = PrefUtil.getTimerLength(this)*60L
        progress_countdown.max = timerLengthSeconds.toInt()
    }

    /**
     * Formats secondsRemaining as h:mm:ss, so 3725 shows 1:02:05, and sets progress to the elapsed
     * seconds. It also adds coefficient / 3600 to coins on every call, not only on ticks: about
     * 0.000278 per call at 1.0, so about 1 coin over 3600 ticks.
     */
    private fun updateCountdownUI(){
        val hourUntilFinished = secondsRemaining / 3600
        val minutesUntilFinished = (secondsRemaining % 3600) / 60
        // Seconds within the minute: 3725 % 3600 = 125, minus 2 * 60, gives 5.
        val secondsInMinuteUntilFinished = (secondsRemaining % 3600) - minutesUntilFinished * 60
        var minutesString =  minutesUntilFinished.toString()
        var secondsString =  secondsInMinuteUntilFinished.toString()
        // Values run from 0 to 59, so a one-digit string gets a single leading zero.
        if(minutesString.length != 2){
            minutesString = "0$minutesString"
        }
        if(secondsString.length != 2){
            secondsString = "0$secondsString"
        }
        timeCountTillEnd.text = "$hourUntilFinished:$minutesString:$secondsString"
        // Progress counts up: a length of 3600 with 3000 left shows 600.
        progress_countdown.progress = (timerLengthSeconds - secondsRemaining).toInt()
        coins += abs(coefficient / 3600).toDouble()
        balance.setText(DecimalFormat("#.####").format(coins))
    }

    /**
     * Saved and read through PrefUtil across pauses. Running makes onPause set an alarm and makes
     * initTimer restart the countdown.
     */
    enum class TimerState{
        Stopped, Paused, Running
    }
    companion object{
        /**
         * Schedules TimerExpiredReciver at the wall-clock moment the countdown ends, in
         * milliseconds, and saves nowSeconds for initTimer. For example, now 1000 s with 300 s
         * left gives a wake-up at 1,300,000 ms.
         */
        fun setAlarm(context: Context, nowSeconds: Long, secondsRemaining: Long): Long{
            var wakeUpTime = (nowSeconds + secondsRemaining)*1000
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, TimerExpiredReciver::class.java)
            // Request code 0 and the same intent let removeAlarm build a matching PendingIntent to
            // cancel.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, wakeUpTime, pendingIntent)
            PrefUtil.setAlarmSetTime(nowSeconds, context)
            return wakeUpTime
        }
        /**
         * Cancels the pending alarm and stores 0 as the set time, which makes initTimer skip the
         * time-away step.
         */
        fun removeAlarm(context: Context){
            val intent = Intent(context, TimerExpiredReciver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            PrefUtil.setAlarmSetTime(0,context)
        }

        /**
         * Wall-clock seconds since the epoch; setAlarm and initTimer compare values from it.
         */
        fun getNowSeconds(): Long{
            return Calendar.getInstance().timeInMillis/1000
        }
    }

   /**
    * Opens a share chooser with a plain-text invite that names the saved user.
    */
   private fun onShareClicked(){
        val shareMessage = "User: -> "+ PrefUtil.getName(this)+" <- invited you to join Melvelin network. "+
                "https://www.app-backend.example/invite.php "+
                "Its free crypto app. You will get one aditional coin for start. You can buy and sel NFTs on it."
        val shareIntent =  Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT,shareMessage)
        shareIntent.putExtra(Intent.EXTRA_TITLE,"Melvelin")
       startActivity(Intent.createChooser(shareIntent,"Share Link"))
    }
    // Lowercase hex SHA-512 digest, always 128 characters
    private  fun getSHA512(input:String):String{
        return MessageDigest.getInstance("SHA-512")
            .digest(input.toByteArray())
            .fold("", { str, it -> str + "%02x".format(it) })
    }
    /**
     * Hides the keyboard through the focused view's window token when something has focus. In
     * every case it then sets the window to keep the keyboard hidden.
     */
    private fun hideKeyboard() {

        val view = this.currentFocus
        view?.let { v ->
            val imm =  getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    /**
     * Posts the name, the hex SHA-512 of the password and a key as JSON to setPassword.php. A
     * "password" field equal to "Success" shows the success view, hides the create button and
     * records PrefUtil.setPassword(true). A network failure, an error status or any other value
     * shows the fail view. Each outcome first hides the waiting view, and the overlay or its OK
     * button then closes the panel.
     */
    private fun sendPassword(userName: String, password: String, sendPasswordWaitingView:ConstraintLayout, sendPasswordMAINLayout:ConstraintLayout) {
        val textType= "text/x-markdown; charset=utf-8".toMediaType()
         // The key is the digest of userName joined to a fixed string, so one name always yields
         // the same key.
         var keySha = getSHA512(userName + "YOUR_PASSWORD_SALT")
        var map:MutableMap<String,Any> = mutableMapOf("name" to userName, "password" to getSHA512(password), "key" to keySha);
        val gson = Gson()
        val json = gson.toJson(map)
        val body: RequestBody = json.toRequestBody(textType)
        var url = baseUrl + "setPassword.php";
        var request = Request.Builder()
            .url(url)
            .post(body)
            .build();
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    sendPasswordWaitingView.visibility = View.GONE
                    hideKeyboard()
                    var sendPasswordFAILView:ConstraintLayout = findViewById(R.id.sendPasswordFAILView);
                    var sendPasswordFAILButtonOK:Button = findViewById(R.id.sendPasswordFAILButtonOK);
                    sendPasswordFAILView.visibility = View.VISIBLE;
                    sendPasswordMAINLayout.setOnClickListener {
                        sendPasswordFAILView.visibility = View.GONE
                        sendPasswordMAINLayout.visibility = View.GONE
                    }
                    sendPasswordFAILButtonOK.setOnClickListener {
                        sendPasswordFAILView.visibility = View.GONE
                        sendPasswordMAINLayout.visibility = View.GONE
                    }
                }

            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                if (!response.isSuccessful) {
                    runOnUiThread {
                        sendPasswordWaitingView.visibility = View.GONE
                        hideKeyboard()
                        var sendPasswordFAILView:ConstraintLayout = findViewById(R.id.sendPasswordFAILView);
                        var sendPasswordFAILButtonOK:Button = findViewById(R.id.sendPasswordFAILButtonOK);
                        sendPasswordFAILView.visibility = View.VISIBLE;
                        sendPasswordMAINLayout.setOnClickListener {
                            sendPasswordFAILView.visibility = View.GONE
                            sendPasswordMAINLayout.visibility = View.GONE
                        }
                        sendPasswordFAILButtonOK.setOnClickListener {
                            sendPasswordFAILView.visibility = View.GONE
                            sendPasswordMAINLayout.visibility = View.GONE
                        }
                    }
                }else{
                    val str = response.body?.string()
                    val json =  str?.let { JSONObject(it) } ?: JSONObject()
                    if(json.getString("password") == "Success"){
                        runOnUiThread {
                            hideKeyboard()
                            sendPasswordWaitingView.visibility = View.GONE
                        var sendPasswordSuccessView:ConstraintLayout = findViewById(R.id.sendPasswordSuccessView);
                        var sendPasswordSuccessButtonOK:Button = findViewById(R.id.sendPasswordSuccessButtonOK);
                        sendPasswordSuccessView.visibility = View.VISIBLE;
                        val createPasswordButton: Button =
                            findViewById(R.id.createPasswordButton)
                        createPasswordButton.visibility = View.GONE;
                            PrefUtil.setPassword(true,this@MainPage)
                            sendPasswordMAINLayout.setOnClickListener {
                            sendPasswordSuccessView.visibility = View.GONE
                            sendPasswordMAINLayout.visibility = View.GONE
                        }
                        sendPasswordSuccessButtonOK.setOnClickListener {
                            sendPasswordSuccessView.visibility = View.GONE
                            sendPasswordMAINLayout.visibility = View.GONE
                            hideKeyboard()
                        }
                        }
                    }else{
                        runOnUiThread {
                            sendPasswordWaitingView.visibility = View.GONE
                            hideKeyboard()
                            var sendPasswordFAILView:ConstraintLayout = findViewById(R.id.sendPasswordFAILView);
                            var sendPasswordFAILButtonOK:Button = findViewById(R.id.sendPasswordFAILButtonOK);
                            sendPasswordFAILView.visibility = View.VISIBLE;
                            sendPasswordMAINLayout.setOnClickListener {
                                sendPasswordFAILView.visibility = View.GONE
                                sendPasswordMAINLayout.visibility = View.GONE
                            }
                            sendPasswordFAILButtonOK.setOnClickListener {
                                sendPasswordFAILView.visibility = View.GONE
                                sendPasswordMAINLayout.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        })
    }
     /**
      * Runs for both rewarded and interstitial loads, since this activity listens to both. A ready
      * rewarded ad resets the backoff and returns first, so an interstitial is shown here only
      * when no rewarded ad is ready.
      */
     override fun onAdLoaded(ad: MaxAd?) {
        if( rewardedAd.isReady ){
            retryAttempt = 0.0
            if( timerState == TimerState.Running ) startMining.text = "Watch ads and start separate thread. "
            return
        }
        if (interstitialAd != null && interstitialAd!!.isReady) {
            interstitialAd!!.showAd()
        }
    }
     override fun onAdDisplayed(ad: MaxAd?) = Unit
     override fun onAdClicked(ad: MaxAd?) = Unit
     /**
      * Closing any ad starts loading the next rewarded ad.
      */
     override fun onAdHidden(ad: MaxAd?) = rewardedAd.loadAd()
     /**
      * Only failures for the rewarded unit retry, after 2^min(6, attempts) seconds: 2 s, then 4 s,
      * 8 s and so on, capped at 64 s.
      */
     override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        if (adUnitId.equals("YOUR_REWARDED_AD_UNIT_ID")) {
            retryAttempt++
            val delayMillis = TimeUnit.SECONDS.toMillis(
                2.0.pow(
                    min(
                        6.0,
                        retryAttempt
                    )
                ).toLong()
            )

            // The delayed reload is posted to the main looper, so it runs on the UI thread.
            Handler(Looper.getMainLooper()).postDelayed({ rewardedAd.loadAd() }, delayMillis)
        }
    }
     /**
      * A failed display uses the same backoff counter and reloads the rewarded ad, whichever ad
      * failed.
      */
     override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        retryAttempt++
        val delayMillis = TimeUnit.SECONDS.toMillis(
            2.0.pow(
                    min(
                            6.0,
                            retryAttempt
                    )
            ).toLong()
        )

        Handler(Looper.getMainLooper()).postDelayed({ rewardedAd.loadAd() }, delayMillis)
    }
    override fun onRewardedVideoStarted(ad: MaxAd?) = Unit
     override fun onRewardedVideoCompleted(ad: MaxAd?) {
        startMining.text = "Running"
    }

     /**
      * Each earned reward adds one mining entry with no timer, which can later be cashed in for 5
      * coins.
      */
     override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
         runOnUiThread {
             startMining.text = "Running"
             listOfMinings.add(Mining(null,false,0L))
             recyclerView.adapter?.notifyDataSetChanged()
         }
    }

}
