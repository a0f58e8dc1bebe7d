// Stand-in for the AppLovin ad SDK: the privacy flags keep what the app gives them (null: never set).
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    var isAgeRestrictedUser: Boolean? = null
    var isDoNotSell: Boolean? = null
    var hasUserConsent: Boolean? = null

    fun setIsAgeRestrictedUser(value: Boolean, context: Context) { isAgeRestrictedUser = value }

    fun setDoNotSell(value: Boolean, context: Context) { isDoNotSell = value }

    fun setHasUserConsent(value: Boolean, context: Context) { hasUserConsent = value }
}
