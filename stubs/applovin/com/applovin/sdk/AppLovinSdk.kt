// Stand-in for the AppLovin ad SDK (ads are not rebuilt): only the members the app calls.
// initializeSdk answers at once with consent APPLIES, as for a user the consent rules cover.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {

    fun interface SdkInitializationListener {
        fun onSdkInitialized(config: AppLovinSdkConfiguration)
    }

    fun setMediationProvider(provider: String) = Unit

    fun initializeSdk(listener: SdkInitializationListener) {
        listener.onSdkInitialized(AppLovinSdkConfiguration(AppLovinSdkConfiguration.ConsentDialogState.APPLIES))
    }

    companion object {
        private val instance = AppLovinSdk()

        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
