// Stand-in for the AppLovin ad SDK: the configuration that initializeSdk hands on.
package com.applovin.sdk

class AppLovinSdkConfiguration(val consentDialogState: ConsentDialogState) {
    enum class ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }
}
