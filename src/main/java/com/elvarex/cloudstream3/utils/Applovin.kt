/*
 * Starts the AppLovin SDK with MAX mediation from an Activity, using a key from string resources,
 * then creates and begins loading one interstitial ad kept in a companion property.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.content.Context
import app.tv.telinha.R
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

class Applovin {
    companion object {
        const val TAG = "TLN_Applovin"
        /**
         * Reading this before applovinInit runs throws UninitializedPropertyAccessException; each
         * call replaces the previous ad.
         */
        lateinit var interstitialAd: MaxInterstitialAd

        fun Activity.applovinInit() {
            val sdkKey = getString(R.string.applovin_key)
            val initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, this)
                .setMediationProvider("max")
                .build()

            AppLovinSdk.getInstance(this).initialize(initConfig) {}

            loadInterstitialAd()
        }

        private fun Activity.loadInterstitialAd() {
            interstitialAd = MaxInterstitialAd("YOUR_AD_UNIT_ID", this)
            interstitialAd.loadAd()
        }
    }
}
