/*
 * Runs the account screen: it registers new users, signs returning users in by email, and collects
 * ad-consent choices. If a saved name exists, onCreate starts MainPage first; it then builds the
 * notification channel and initializes the ad SDK. Each network step posts a Gson-encoded map with
 * the shared OkHttp client to a script under baseUrl. Its callback returns to the UI thread
 * through runOnUiThread before it touches views or PrefUtil. Email sign-in is a chain:
 * sendLoginUsername asks the server about the email and device id, and its "exist" code decides
 * whether to store the account at once or open a username or password prompt. Those prompts lead
 * into callLoginWithEmailAndUsername or callLoginWithPasswordAndEmail, and each path that reaches
 * MainPage writes the user's state through PrefUtil first.
 */
package com.Melvelin

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.gson.Gson

import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Channel id given to NotificationChannel in createNotificationChannel. A notification must
     * name this same id to be posted into that channel.
     */
    private val CHANNEL_ID = "404"

    /**
     * Kept as a property, unlike the other form fields, because the "-1" branch of callUrl's
     * network callback clears it and marks the name as taken.
     */
    private lateinit var username:EditText
    /**
     * Shown when the registration request starts. The failure, non-2xx, "0" and "-1" outcomes of
     * callUrl hide it. The success path leaves it visible while MainPage starts.
     */
    private lateinit var loadingPanel: RelativeLayout
    /**
     * One client serves all four request methods, so their calls share its connection pool and
     * dispatcher.
     */
    private val httpClient = OkHttpClient()

    /**
     * Empty until onCreate reads ANDROID_ID into it. It is sent as the "hash" field by callUrl and
     * sendLoginUsername, and stored as the hash after registration and after a direct email
     * sign-in.
     */
    private var android_id: String = ""

    @SuppressLint("HardwareIds", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Any stored name other than "-1" counts as an existing session, so MainPage is launched
        // at once. The rest of onCreate still runs and builds this screen behind it.
        if (PrefUtil.getName(this) != "-1"){
            val intent = Intent(this, MainPage::class.java)
            startActivity(intent)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs on every launch. Android keeps an existing channel with the same id, so repeating
        // the call does not create duplicates.
        createNotificationChannel()
        // The lambda runs when SDK initialization completes. Only the APPLIES state shows the
        // consent panel and wires its controls; DOES_NOT_APPLY and the unknown state leave the
        // privacy flags untouched.
        AppLovinSdk.getInstance(this).initializeSdk {
                config: AppLovinSdkConfiguration ->
            if (config.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                val gdprLayout = findViewById<ConstraintLayout>(R.id.showGDPRCL)
                        gdprLayout.visibility = View.VISIBLE
                // Tracks which mode the consent panel is in. True means the short "Accept all"
                // summary; false means the detailed view with three switches. gdprText flips it,
                // and gdprButton reads it to choose how to set the flags.
                var consentLvl = true
                val gdprText = findViewById<TextView>(R.id.textView7)
                val gdprButton = findViewById<Button>(R.id.gdprContinue)
                val sw1 = findViewById<Switch>(R.id.switch1)
                val sw2 = findViewById<Switch>(R.id.switch2)
                val sw3 = findViewById<Switch>(R.id.switch3)



                // Each tap swaps sw3's label between a broader and a narrower consent wording, so
                // the text matches the switch's new checked state.
                sw3.setOnClickListener{if (sw3.isChecked) sw3.text = "I give consent to work with my data in order to provide better user experience, bot protection,login and other services necessary for correct, and best functionality of the whole app." else sw3.text = "I give consent to work with my personal data,which are necessary for the functioning of the application (for bot protection,login,and other necesarry functions). Warrning all app functions may not be availible. "}
                        // In summary mode every flag is set permissively: not age-restricted,
                        // do-not-sell off, consent given. In detailed mode each switch maps to one
                        // flag. For example, sw1 on, sw2 off and sw3 on give not age-restricted,
                        // do-not-sell true and consent true. The panel is hidden after either
                        // mode.
                        gdprButton.setOnClickListener{
                            if(consentLvl){
                                AppLovinPrivacySettings.setIsAgeRestrictedUser(false, this);
                                AppLovinPrivacySettings.setDoNotSell(false, this);
                                AppLovinPrivacySettings.setHasUserConsent(true, this);
                                }else{
                                if (sw1.isChecked) AppLovinPrivacySettings.setIsAgeRestrictedUser(false, this) else AppLovinPrivacySettings.setIsAgeRestrictedUser(true, this)

                                if (sw2.isChecked) AppLovinPrivacySettings.setDoNotSell(false, this) else AppLovinPrivacySettings.setDoNotSell(true, this)

                                if (sw3.isChecked) AppLovinPrivacySettings.setHasUserConsent(true, this) else AppLovinPrivacySettings.setHasUserConsent(false, this)
                            }

                            gdprLayout.visibility = View.GONE
                        }
                        // Toggles between the two modes. The first tap switches to the detailed
                        // view: the header reads "GDPR", the button reads "Continue", and the
                        // description and switches appear. The next tap restores the long summary
                        // header, "Accept all" and the hidden controls. Because consentLvl changes
                        // here, the button's next press follows whichever mode is showing.
                        gdprText.setOnClickListener{
                            val gdprHeader = findViewById<TextView>(R.id.textView10)
                            val gdprDesc = findViewById<TextView>(R.id.textView9)
                            if(consentLvl){
                                gdprHeader.text = "GDPR"
                                gdprButton.text = "Continue"
                                consentLvl = false
                                gdprDesc.visibility = View.VISIBLE
                                sw1.visibility = View.VISIBLE
                                sw2.visibility = View.VISIBLE
                                sw3.visibility = View.VISIBLE

                            }else{
                                consentLvl= true
                                gdprHeader.text = "I give consent to work with my data in order to provide better user experience, bot protection and other services necessary for correct functionality of the app."
                                gdprButton.text = "Accept all"
                                gdprDesc.visibility = View.GONE
                                sw1.visibility = View.GONE
                                sw2.visibility = View.GONE
                                sw3.visibility = View.GONE
                            }

                }
            } else if (config.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {

            } else {
                // Consent dialog state is unknown. Proceed as if the flow does not apply.
            }
        }
        val submitButton = findViewById<Button>(R.id.setSubmitBtn)
        username = findViewById(R.id.setName)
        val email = findViewById<EditText>(R.id.setEmail)
        val referal = findViewById<EditText>(R.id.setReferal)
        val password = findViewById<EditText>(R.id.setPassword)
        loadingPanel = findViewById(R.id.loadingPanel)

        // Read once per creation. This device id is the value the server receives as "hash" on
        // registration and on the first sign-in step.
        android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // checkPermission returns false when INTERNET is denied, and that tap then does nothing
        // further. INTERNET is a normal permission granted at install, so this branch normally
        // runs.
        submitButton.setOnClickListener {
            if(checkPermission(Manifest.permission.INTERNET, 101)){
                val usernameStr = username.text.toString()
                val emailStr = email.text.toString()
                val referalStr = referal.text.toString()

                // The fields are checked in order: username, email, password. Only the first empty
                // one gets a red hint before the tap returns, so one field is flagged per tap.
                // Referral may stay empty and is sent as an empty string.
                if(usernameStr == ""){
                username.hint = "Please fill in your username"
                username.setHintTextColor(Color.RED)
                return@setOnClickListener}
                if(emailStr == ""){
                    email.hint = "Please fill in your email adress"
                    email.setHintTextColor(Color.RED)
                    return@setOnClickListener}
                if(password.text.toString() == ""){
                    password.hint = "Please fill in your password"
                    password.setHintTextColor(Color.RED)
                    return@setOnClickListener
                }

                // The panel is shown and the keyboard hidden before the request is queued.
                // callUrl's callbacks are what hide the panel again.
                loadingPanel.visibility = View.VISIBLE
                hideKeyboard()


                // do an API call

                callUrl(usernameStr, emailStr, password.text.toString(), android_id, referalStr)
            }

        }


        // Opens the email sign-in panel. Every tap assigns fresh listeners to the inner views;
        // setOnClickListener replaces the previous listener, so repeated taps do not stack
        // handlers.
        val goLoginButton = findViewById<Button>(R.id.loginButton)

        var emailLogStr = ""

        goLoginButton.setOnClickListener{
            val emailLayout = findViewById<ConstraintLayout>(R.id.loginEmailMainLayout)
            val emailInput = findViewById<EditText>(R.id.setEmailLog)
            val sendEmail = findViewById<Button>(R.id.logInSubmitEmailBtn)
            emailLayout.visibility = View.VISIBLE

            // An empty email shows a toast and keeps the panel open. Otherwise the panel is
            // swapped for a rotating waiting view, and sendLoginUsername is called with the email
            // and the device id. The same waiting view is passed down to every later sign-in step,
            // so each step can hide it.
            sendEmail.setOnClickListener{
                    if (emailInput.text.toString() == "") {
                        Toast.makeText(
                            this, "Please fill in your username", Toast.LENGTH_LONG
                        ).show()

                        return@setOnClickListener
                    }

                    hideKeyboard()
                emailLayout.visibility = View.GONE
                val sendEmailWaitingView = findViewById<ConstraintLayout>(R.id.waitingLayout)
                sendEmailWaitingView.visibility = View.VISIBLE
                val sendEmailWaitingImage = findViewById<TextView>(R.id.imageView5Login)
                sendEmailWaitingImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation))
                    sendLoginUsername(emailInput.text.toString(), android_id, sendEmailWaitingView)
                emailLogStr = emailInput.text.toString()
            }

            // Tapping the panel outside its controls dismisses it without sending anything.
            emailLayout.setOnClickListener{
                emailLayout.visibility = View.GONE
            }
        }

    }

    /**
     * Notification channels exist only from API 26 (O), so older versions skip this body entirely.
     */
    private fun createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val name= getString(R.string.channel_name)
            val description=getString(R.string.channel_description)
            val importance=NotificationManager.IMPORTANCE_DEFAULT
            val channel=NotificationChannel(CHANNEL_ID,name,importance)
            channel.description=description
            val notificationManager=getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it asks for it with the
     * given request code and returns false straight away. The user's answer is not awaited, so the
     * caller treats that tap as not allowed.
     */
    private fun checkPermission(permission: String, requestCode: Int): Boolean {
        return if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
            // Requesting the permission
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            false
        } else {
            true
            }
        }

    /**
     * Registers a new account. The password, and the name with a fixed suffix, are each hashed
     * with getSHA512, so 128 hex digits are sent instead of the plain text. A null referral
     * becomes "". The reply's "exist" decides the outcome: "0" shows the failure panel, "-1" marks
     * the username as taken, and any other value is stored as the new user id.
     */
    private fun callUrl(name: String, email: String, password: String, hash: String, referal: String?) {
        // The body is JSON text even though it is labelled with this media type. The label does
        // not change the bytes that are sent.
        val requestBodyType = "text/x-markdown; charset=utf-8".toMediaType()

        val passwordSha = getSHA512(password)
        // The key depends only on the username, so the same name always produces the same
        // 128-digit key.
        val keySha = getSHA512(name + "YOUR_KEY_SALT")
        val queryParameters = mapOf("name" to name, "mail" to email, "password" to passwordSha, "key" to keySha, "hash" to hash, "referal" to (referal ?: ""))
        val requestBodyJson = Gson().toJson(queryParameters)
        val requestBody = requestBodyJson.toRequestBody(requestBodyType)

        val request = Request.Builder()
            .url(baseUrl + "addUser.php")
            .post(requestBody)
            .build()

        // enqueue runs the call off the main thread, and both callbacks arrive on an OkHttp worker
        // thread. That is why every view or PrefUtil change below is wrapped in runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    loadingPanel.visibility = View.INVISIBLE
                    Toast.makeText(this@MainActivity, "Error try again", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx reply is closed to free its connection. The loading panel is then
                // hidden and a retry toast shown, without reading the body.
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread {
                        loadingPanel.visibility = View.INVISIBLE
                        Toast.makeText(this@MainActivity, "Error try again", Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                // A missing body falls back to "{}", and getString("exist") then throws
                // JSONException. A body that is not JSON throws in the JSONObject constructor
                // itself. Both happen on the worker thread, before any UI update.
                val response_data = JSONObject(response.body?.string() ?: JSONObject().toString())
                val exist = response_data.getString("exist")
                // "0" is the server's generic failure. The failure panel can be closed either by
                // tapping it or with its OK button.
                if(exist == "0") {
                    runOnUiThread{
                        loadingPanel.visibility = View.INVISIBLE
                        //For failed layout
                        val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                        val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                        failedLayout.visibility = View.VISIBLE

                        failedLayout.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }

                        failedButtonClose.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }
                    }
                }else if(exist == "-1"){
                    // "-1" means the name is already taken. The field is emptied so its red hint
                    // shows, and the user can resubmit.
                    runOnUiThread {
                        username.text.clear()
                        username.hint = "This username is taken"
                        username.setHintTextColor(Color.RED)
                        loadingPanel.visibility = View.INVISIBLE
                    }
                }else if (!(exist == "-1" || exist == "0")) {
                    runOnUiThread {
                        PrefUtil.setUserId(exist,this@MainActivity)
                        PrefUtil.setHash(hash,this@MainActivity)
                        PrefUtil.setName(name,this@MainActivity)
                        PrefUtil.setAmount(1.0, this@MainActivity)
                        PrefUtil.setAlarmSetTime(0, this@MainActivity)
                        PrefUtil.setCountBoolAds(false, this@MainActivity)
                        val intent = Intent(this@MainActivity, MainPage::class.java)
                        startActivity(intent)
                    }
                }
            }
        })
    }


    private fun callLoginWithEmailAndUsername(username: String, email: String, sendEmailWaitingView: ConstraintLayout) {
        val requestBodyType = "text/x-markdown; charset=utf-8".toMediaType()
        val queryParameters = mapOf("name" to username, "email" to email)
        val requestBodyJson = Gson().toJson(queryParameters)
        val requestBody = requestBodyJson.toRequestBody(requestBodyType)
        val request = Request.Builder()
            .url(baseUrl + "login.php")
            .post(requestBody)
            .build()
        // The I/O failure, non-2xx and "-1" outcomes below all hide the waiting view and show the
        // same dismissible failure panel.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    sendEmailWaitingView.visibility = View.GONE
                    //For failed layout
                    val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                    val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                    failedLayout.visibility = View.VISIBLE

                    failedLayout.setOnClickListener {
                        failedLayout.visibility = View.GONE
                    }

                    failedButtonClose.setOnClickListener {
                        failedLayout.visibility = View.GONE
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread{
                        sendEmailWaitingView.visibility = View.GONE
                        //For failed layout
                        val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                        val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                        failedLayout.visibility = View.VISIBLE

                        failedLayout.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }

                        failedButtonClose.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }
                    }
                    return
                }
                // As in callUrl, a missing body becomes "{}" and a missing "exist" throws
                // JSONException before the waiting view is hidden.
                val response_data = JSONObject(response.body?.string() ?: JSONObject().toString())
                val exist = response_data.getString("exist")
                if(exist != "-1"){
                    // "id" is optional here. When it is absent, "-1" is stored as the user id.
                    val id = try {
                        response_data.getString("id")
                    }catch (e: JSONException){
                        "-1"
                    }
                    runOnUiThread {
                        hideKeyboard()
                        sendEmailWaitingView.visibility = View.GONE
                        // On this path "exist" carries the balance, not a status code, so it is
                        // stored as the amount.
                        PrefUtil.setAmount(exist.toDouble(), this@MainActivity)
                        PrefUtil.setAlarmSetTime(0, this@MainActivity)
                        PrefUtil.setName(username, this@MainActivity)
                        PrefUtil.setCountBoolAds(true, this@MainActivity)
                        PrefUtil.setUserId(id, this@MainActivity)
                        val intent = Intent(this@MainActivity, MainPage::class.java)
                        startActivity(intent)
                    }
                }
                else{
                    runOnUiThread{
                        sendEmailWaitingView.visibility = View.GONE
                        //For failed layout
                        val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                        val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                        failedLayout.visibility = View.VISIBLE

                        failedLayout.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }

                        failedButtonClose.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }
                    }
                }
            }
        })
    }

    /**
     * Password sign-in, reached when sendLoginUsername returns "-2" and the user enters a
     * password. The password is hashed with getSHA512 and sent with the email. Success needs a
     * non-"-1" "exist", an "id" and a non-empty "name".
     */
    private fun callLoginWithPasswordAndEmail(password: String, email: String, sendPasswordWaitingView: ConstraintLayout) {

        val requestBodyType = "text/x-markdown; charset=utf-8".toMediaType()

        val passwordSha = getSHA512(password)
        val queryParameters = mapOf("password" to passwordSha, "email" to email)
        val requestBodyJson = Gson().toJson(queryParameters)
        val requestBody = requestBodyJson.toRequestBody(requestBodyType)

        val request = Request.Builder()
            .url(baseUrl + "loginPassword.php")
            .post(requestBody)
            .build()

        // The same failure panel is shown for an I/O error, a non-2xx reply and a rejected login,
        // each after the waiting view is hidden.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread{
                    sendPasswordWaitingView.visibility = View.GONE
                    //For failed layout
                    val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                    val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                    failedLayout.visibility = View.VISIBLE

                    failedLayout.setOnClickListener{
                        failedLayout.visibility = View.GONE
                    }

                    failedButtonClose.setOnClickListener{
                        failedLayout.visibility = View.GONE
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread {
                        sendPasswordWaitingView.visibility = View.GONE
                        //For failed layout
                        val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                        val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                        failedLayout.visibility = View.VISIBLE

                        failedLayout.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }

                        failedButtonClose.setOnClickListener {
                            failedLayout.visibility = View.GONE
                        }

                    }


                    return
                }
                val response_data = JSONObject(response.body?.string() ?: JSONObject().toString())
                val exist = response_data.getString("exist")
                // Unlike "name", "id" has no fallback. If it is missing, getString throws
                // JSONException out of onResponse before any UI-thread block runs.
                val id = response_data.getString("id")
                var username = try {
                    response_data.getString("name")
                }catch (e: JSONException){
                    ""
                }

                // An absent "name" becomes "" and counts as a failure, even when "exist" is not
                // "-1". On success the password flag is also set to true, which the other sign-in
                // paths do not do.
                if( exist != "-1" && username != "") {
                    runOnUiThread {
                        sendPasswordWaitingView.visibility = View.GONE
                        PrefUtil.setPassword(true, this@MainActivity)
                        PrefUtil.setAmount(exist.toDouble(), this@MainActivity)
                        PrefUtil.setAlarmSetTime(0, this@MainActivity)
                        PrefUtil.setUserId(id, this@MainActivity)
                        PrefUtil.setName(username, this@MainActivity)
                        PrefUtil.setCountBoolAds(true, this@MainActivity)
                        val intent =  Intent(this@MainActivity, MainPage::class.java)
                        startActivity(intent)
                    }
                }else{
                    runOnUiThread {
                        sendPasswordWaitingView.visibility = View.GONE
                        //For failed layout
                        val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                        val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                        failedLayout.visibility = View.VISIBLE
                        failedLayout.setOnClickListener {
                            failedLayout.visibility = View.GONE
                        }
                        failedButtonClose.setOnClickListener {
                            failedLayout.visibility = View.GONE
                        }
                    }
                }
            }
        })
    }

    /**
     * First sign-in step: it posts the email and the device id. "-1" shows the failure panel, "0"
     * asks for a username, and "-2" asks for a password. Any other value is taken as the balance
     * of an account recognized from the device id.
     */
    private fun sendLoginUsername(email: String, hash: String, sendEmailWaitingView: ConstraintLayout) {

        val requestBodyType = "text/x-markdown; charset=utf-8".toMediaType()

        val queryParameters = mapOf("email" to email, "hash" to hash)
        val requestBodyJson = Gson().toJson(queryParameters)
        val requestBody = requestBodyJson.toRequestBody(requestBodyType)

        val request = Request.Builder()
            .url(baseUrl + "loginhash.php")
            .post(requestBody)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread{
                    sendEmailWaitingView.visibility = View.GONE
                    //For failed layout
                    val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                    val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                    failedLayout.visibility = View.VISIBLE

                    failedLayout.setOnClickListener{
                        failedLayout.visibility = View.GONE
                    }

                    failedButtonClose.setOnClickListener{
                        failedLayout.visibility = View.GONE
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread{
                        sendEmailWaitingView.visibility = View.GONE
                        //For failed layout
                        val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                        val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                        failedLayout.visibility = View.VISIBLE

                        failedLayout.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }

                        failedButtonClose.setOnClickListener{
                            failedLayout.visibility = View.GONE
                        }
                    }
                    return
                }
                val response_data = JSONObject(response.body?.string() ?: JSONObject().toString())
                val exist = response_data.getString("exist")

               // Only the three status codes enter this branch. Every other value goes to the
               // balance branch below.
               if (exist == "-1" || exist =="0" || exist =="-2"){
                    runOnUiThread {
                       sendEmailWaitingView.visibility = View.GONE
                        // For "0", the username prompt opens with fresh listeners. An empty entry
                        // turns the hint red and keeps the prompt open. A filled entry hides the
                        // prompt, shows the waiting view again, and calls
                        // callLoginWithEmailAndUsername with the same email and waiting view.
                        if (exist ==  "0"){
                            val username_askedView = findViewById<ConstraintLayout>(R.id.showLoginUsername)
                            //logInSubmitUsernameBtn
                            val sendUsername = findViewById<Button>(R.id.logInSubmitUsernameBtn)
                            val setUserName = findViewById<EditText>(R.id.setUsernameLog)
                            username_askedView.visibility = View.VISIBLE
                            username_askedView.setOnClickListener{
                                username_askedView.visibility = View.GONE
                            }

                            sendUsername.setOnClickListener {
                                if (setUserName.text.toString() == "") {
                                    setUserName.hint = "Please fill in your username"
                                    setUserName.setHintTextColor(Color.RED)
                                }else{
                                    username_askedView.visibility = View.GONE
                                    hideKeyboard()
                                    sendEmailWaitingView.visibility = View.VISIBLE
                                    callLoginWithEmailAndUsername(setUserName.text.toString(), email,sendEmailWaitingView )
                                }
                            }
                        } else if (exist =="-2") {
                            // For "-2", the password prompt opens. An empty entry gets a red hint,
                            // and a filled one continues to callLoginWithPasswordAndEmail.
                            val password_askedView = findViewById<ConstraintLayout>(R.id.showPasswordLogin)
                            val setPassword = findViewById<EditText>(R.id.setPasswordLog)
                            val sendPassword = findViewById<Button>(R.id.logInSubmitPasswordBtn)
                            password_askedView.visibility = View.VISIBLE
                            sendPassword.setOnClickListener {
                                if (setPassword.text.toString() == "") {
                                    setPassword.hint = "Please fill in your password"
                                    setPassword.setHintTextColor(Color.RED)
                                }else{
                                    password_askedView.visibility = View.GONE
                                    // The request is queued before the waiting view is shown
                                    // again. Its callbacks post back through runOnUiThread, so
                                    // they run only after this click handler has returned and the
                                    // view is visible.
                                    callLoginWithPasswordAndEmail(setPassword.text.toString(), email, sendEmailWaitingView)
                                    hideKeyboard()
                                    sendEmailWaitingView.visibility = View.VISIBLE
                                }
                            }

                            // Tapping the prompt background closes it, leaving the user back on
                            // the sign-in screen.
                            password_askedView.setOnClickListener {
                                password_askedView.visibility = View.GONE
                            }
                        }else{
                           //For failed layout
                           val failedLayout = findViewById<ConstraintLayout>(R.id.failedMainLayout)
                           // Reached for "-1". The failure panel closes on a tap or with its OK
                           // button.
                           val failedButtonClose = findViewById<Button>(R.id.sendLogInFAILButtonOK)
                           failedLayout.visibility = View.VISIBLE

                           failedLayout.setOnClickListener{
                               failedLayout.visibility = View.GONE
                           }

                           failedButtonClose.setOnClickListener{
                               failedLayout.visibility = View.GONE
                           }

                       }
                    }
                }else if (exist != "-1" || exist != "0" || exist != "-2"){
                    // Here "exist" is the balance, for example "3.0". "name" and "id" each default
                    // to "" when absent. With a non-empty name, the device id, balance, name and
                    // id are stored and MainPage opens. With an empty name, only the waiting view
                    // is hidden.
                    runOnUiThread {
                        var name = try {
                            response_data.getString("name")
                        }catch (e: JSONException){
                            ""
                        }
                        var id = try {
                            response_data.getString("id")
                        }catch (e: JSONException){
                            ""
                        }
                       sendEmailWaitingView.visibility = View.GONE
                            if(name != ""){
                            PrefUtil.setHash(hash, this@MainActivity)
                            PrefUtil.setAmount(exist.toDouble(), this@MainActivity)
                            PrefUtil.setAlarmSetTime(0, this@MainActivity)
                            PrefUtil.setName(name, this@MainActivity)
                            PrefUtil.setCountBoolAds(true, this@MainActivity)
                            PrefUtil.setUserId(id, this@MainActivity)
                            val intent = Intent(this@MainActivity, MainPage::class.java)
                            startActivity(intent)
                        }
                    }
                }
            }
        })
    }

    // Function to generate SHA-512 hash
    private fun getSHA512(input: String): String {
        // The UTF-8 bytes are hashed. BigInteger(1, …) reads them as a positive number, so
        // toString(16) has no sign. Leading zero bytes vanish in that conversion, and padStart
        // restores the full 128 hex digits of the 64-byte digest. For example, a digest starting
        // 0x00 0x1a would otherwise print as "1a…" instead of "001a…".
        val digest = MessageDigest.getInstance("SHA-512")
        val hashBytes = digest.digest(input.toByteArray(charset("UTF-8")))
        val number = BigInteger(1, hashBytes)
        return number.toString(16).padStart(128, '0')
    }

    private fun hideKeyboard() {
        // Only a focused view supplies the window token that hideSoftInputFromWindow needs. With
        // nothing focused, that step is skipped.
        var view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // Also sets the window's soft input mode so the keyboard stays hidden when the window next
        // gains focus, not just for this moment.
        this.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

}
