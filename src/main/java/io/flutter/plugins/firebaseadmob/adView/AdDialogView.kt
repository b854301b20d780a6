/*
 * Shows a Google Mobile Ads native ad inside a Flutter platform view and reports the outcome over
 * a method channel tied to this view. The init block registers the channel handler, inflates the
 * layout and calls loadAd. loadAd either takes an ad from AdCacheLoader or requests a new one
 * through AdLoader. Both paths end in displayNativeAd, which fills and binds the layout's views,
 * then on the first global layout sends "loaded" or "loadError". The disposed flag decides whether
 * a late-arriving ad is shown, and the isReuse/adKey pair decides whether dispose destroys the ad.
 */
package io.flutter.plugins.firebaseadmob.adView

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugins.firebaseadmob.R
import io.flutter.plugins.firebaseadmob.cache.AdCacheLoader
import io.flutter.plugins.firebaseadmob.customView.CircleDrawable

/**
 * Native ad view for the dialog bottom ad, type DIALOG_VIEW by default.
 */
class AdDialogView(val activity: Activity, private val messenger: BinaryMessenger, val id: Int, private val params : Map<String, Any>) : PlatformView,
        MethodChannel.MethodCallHandler {

    private val TAG: String = "AdDialogView"

    /**
     * The view id is part of the channel name, so each instance gets its own channel and the Dart
     * side must listen on the name with the same id.
     */
    private val methodChannel: MethodChannel = MethodChannel(messenger, "plugins.flutter.io/firebase_admob_$id")

    private val type by lazy { if (params["type"] == null) "DIALOG_VIEW" else params["type"] }
    private val adUnitId by lazy { params["adUnitId"].toString() }
    /**
     * A missing adKey becomes empty, and reuse only applies with a non-empty key, as both dispose
     * and the forNativeAd callback check.
     */
    private val adKey by lazy { if (params["adKey"] == null) "" else params["adKey"].toString() }
    /**
     * When present, the value must be a Boolean, because the cast throws on any other type the
     * first time isReuse is read.
     */
    private val isReuse by lazy { if (params["isReuse"] == null) false else params["isReuse"] as Boolean }
    private val primaryGradientColor by lazy { if (params["primaryGradientColor"] == null) ArrayList<Any>() else params["primaryGradientColor"] as List<Any> }

    private var nativeAd: NativeAd? = null
    private var adView: NativeAdView? = null
    /**
     * dispose sets this flag and the forNativeAd callback reads it, so an ad that loads after
     * teardown is not bound to the removed view.
     */
    private var disposed = false

    init {
        methodChannel.setMethodCallHandler(this)
        // The view is inflated without a parent, and getView returns it with !!, so it must be
        // assigned before Flutter asks for the view.
        adView = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_bot_ad, null) as NativeAdView
        // loadAd runs after inflation because a cache hit calls displayNativeAd synchronously, and
        // that method looks up child views inside adView.
        loadAd()
    }

    override fun getView(): View {
        return adView!!
    }

    override fun dispose() {
        disposed = true
        adView?.removeAllViews()
        methodChannel.setMethodCallHandler(null)
        // With reuse on and an adKey, the NativeAd is left alive so the cache can hand it to a later
        // view; every other ad is destroyed here.
        if (!isReuse || adKey.isEmpty()) {
            nativeAd?.destroy()
            Log.d(TAG,"destroy")
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    }

    private fun displayNativeAd() {
        val mediaView = adView?.findViewById<MediaView>(R.id.media_view)
        // The media view is shown only when the ad has media content, and the icon branch below
        // hides it again if an icon exists.
        if (mediaView != null && this.nativeAd?.mediaContent!=null) {
            val mediaContent = this.nativeAd?.mediaContent
            if (mediaContent != null) {
                mediaView.visibility = View.VISIBLE
                mediaView.mediaContent = mediaContent
            }
        }
        val iconView = adView?.findViewById<ImageView>(R.id.iv_icon)
        if (iconView != null && this.nativeAd?.icon!=null) {
            mediaView?.visibility = View.GONE
            val drawable = this.nativeAd?.icon?.drawable
            if (drawable != null) {
                iconView.visibility = View.VISIBLE
                // The icon drawable is cast to BitmapDrawable, so any other drawable type throws
                // here.
                val bitmap = (drawable as BitmapDrawable).bitmap
                iconView.setImageDrawable(CircleDrawable(bitmap,4f))
            }
        }
        val headline = adView?.findViewById<TextView>(R.id.tv_ad)
        if (headline != null && this.nativeAd?.headline != null) {
            val value = this.nativeAd?.headline
            if (value != null) {
                headline.visibility = View.VISIBLE
                headline.text = value
            }
        }
        val actionView = adView?.findViewById<TextView>(R.id.tv_detail)
        if (actionView != null && this.nativeAd?.callToAction != null) {
            val value = this.nativeAd?.callToAction
            if (value != null) {
                actionView.visibility = View.VISIBLE
                // For example, a call to action of "Install" is displayed as "Install >>".
                actionView.text = "$value >>"
            }
        }
        adView?.let {nativeAdView ->
            if (headline != null) {
                nativeAdView.headlineView = headline
            }
            // Only one of iconView or mediaView is registered with the NativeAdView, matching the
            // visibility chosen above.
            if (this.nativeAd?.icon!=null) {
                mediaView?.visibility = View.GONE
                nativeAdView.iconView = iconView
            } else {
                iconView?.visibility = View.GONE
                nativeAdView.mediaView = mediaView
                nativeAdView.mediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            }
            if (actionView != null) {
                nativeAdView.callToActionView = actionView
            }
            // The asset views are registered before setNativeAd, which binds the ad to the views
            // registered so far.
            nativeAdView.setNativeAd(this.nativeAd!!)

            val adTagView = nativeAdView.findViewById<TextView>(R.id.tv_ad_tag)
            adTagView?.visibility =View.VISIBLE
            nativeAdView.viewTreeObserver.addOnGlobalLayoutListener (object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    Log.d(TAG, "displayNativeAd--OnGlobalLayout width : ${adView?.measuredWidth} height : ${adView?.measuredHeight} visible ： ${adView?.visibility}")
                    // The listener removes itself on its first call, so the Flutter side gets one
                    // outcome per display.
                    adView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                    // If the view lays out with zero width or zero height, the outcome is reported
                    // as loadError even though an ad was bound.
                    if (adView?.measuredHeight != 0 && adView?.measuredWidth != 0) {
                        methodChannel.invokeMethod("loaded",null )
                        adView?.visibility=View.VISIBLE
                    } else {
                        methodChannel.invokeMethod("loadError",null )
                    }
                }
            })
        }
    }

    private fun loadAd() {
        Log.d(TAG, "Native_cache")
        val adCache: AdCacheLoader = AdCacheLoader.getInstance()
        // On a cache hit the method returns without any network request, and it displays the ad
        // only if the cache actually returns one.
        if (adCache.existEffectiveCacheAd(adUnitId, isReuse, adKey)) {
            this.nativeAd = adCache.getCacheNativeAd(adUnitId, isReuse, adKey)
            if (this.nativeAd != null) {
                displayNativeAd()
            }
            return
        }

        val builder = AdLoader.Builder(activity, adUnitId)

        builder.forNativeAd { nativeAd ->
            this.nativeAd = nativeAd
            // The reusable ad is cached before the disposed check, so the cache keeps it even when
            // the view is already gone, and dispose then leaves it alive.
            if (adKey.isNotEmpty() && isReuse) {
                adCache.cacheNativeUsedAd(adUnitId, adKey, nativeAd)
            }
            // An ad that arrives after dispose is not shown, and is destroyed unless cached.
            if (disposed) return@forNativeAd dispose()
            displayNativeAd()
        }

        // Video starts muted, AdChoices sits bottom-right, and portrait media is requested.
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions)
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT).build()

        builder.withNativeAdOptions(adOptions)

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.e(TAG, "onAdFailedToLoad_________:${error}")
                // Load failures send the same argument-less "loadError" as the zero-size layout
                // case, so the Dart side cannot tell the two apart.
                methodChannel.invokeMethod("loadError", null)
            }
        }).build()
        // The request is asynchronous, and the result arrives later through either the forNativeAd
        // callback or onAdFailedToLoad.
        adLoader.loadAd(AdRequest.Builder().build())
    }
}
