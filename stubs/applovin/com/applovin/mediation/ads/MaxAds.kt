// Stand-in for the AppLovin MAX ad SDK (ads are not rebuilt): loadAd makes the ad ready and calls
// onAdLoaded on the main thread; showAd plays it through its listener's calls at once.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

open class MaxInterstitialAd(adUnitId: String, activity: Activity) {
    protected val ad = MaxAd(adUnitId)
    protected var adListener: MaxAdListener? = null
    var isReady = false
        private set

    fun setListener(listener: MaxAdListener) { adListener = listener }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            isReady = true
            adListener?.onAdLoaded(ad)
        }
    }

    fun showAd() {
        isReady = false
        adListener?.onAdDisplayed(ad)
        play()
        adListener?.onAdHidden(ad)
    }

    protected open fun play() = Unit
}

class MaxRewardedAd private constructor(adUnitId: String, activity: Activity) : MaxInterstitialAd(adUnitId, activity) {

    override fun play() {
        val rewarded = adListener as? MaxRewardedAdListener ?: return
        rewarded.onRewardedVideoStarted(ad)
        rewarded.onRewardedVideoCompleted(ad)
        rewarded.onUserRewarded(ad, MaxReward(1))
    }

    companion object {
        fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId, activity)
    }
}
