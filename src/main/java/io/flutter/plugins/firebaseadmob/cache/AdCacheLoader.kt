/*
 * A single process-wide cache of native ads, stamped with elapsedRealtime so sleep and wall-clock
 * changes don't move the hour limit. getCacheNativeAd returns an entry only when reuse is asked
 * for and the entry is under an hour old.
 */
package io.flutter.plugins.firebaseadmob.cache

import android.os.SystemClock
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Keeps native ads that a later view may show again, under their ad unit id and ad key.
 */
class AdCacheLoader private constructor() {

    private class CachedAd(val ad: NativeAd, val time: Long)

    private val nativeAds = HashMap<String, CachedAd>()

    companion object {
        // A kept ad stays valid for an hour.
        private const val EFFECTIVE_TIME = 60 * 60 * 1000L

        private val loader = AdCacheLoader()

        fun getInstance(): AdCacheLoader = loader
    }

    fun cacheNativeUsedAd(adUnitId: String, adKey: String, ad: NativeAd) {
        // The key joins unit id and ad key with a slash, so "u" and "k" give "u/k". Caching under
        // the same key replaces the ad and restarts its hour.
        nativeAds["$adUnitId/$adKey"] = CachedAd(ad, SystemClock.elapsedRealtime())
    }

    fun existEffectiveCacheAd(adUnitId: String, isReuse: Boolean, adKey: String): Boolean =
        getCacheNativeAd(adUnitId, isReuse, adKey) != null

    fun getCacheNativeAd(adUnitId: String, isReuse: Boolean, adKey: String): NativeAd? {
        if (!isReuse) return null
        val cached = nativeAds["$adUnitId/$adKey"] ?: return null
        // An entry stored 3,599,999 ms ago still counts; at 3,600,000 ms it is treated as absent.
        return if (SystemClock.elapsedRealtime() - cached.time < EFFECTIVE_TIME) cached.ad else null
    }
}
