// Stand-in for the Google Mobile Ads SDK, which no registry here serves. loadAd plays the ad
// network: an ad unit id of the usual form gets one plain test ad, any other id a load error.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {
  private final Builder builder;

  private AdLoader(Builder builder) {
    this.builder = builder;
  }

  /** Answers on the main thread, later, as the network would. */
  public void loadAd(AdRequest request) {
    // The request is never read here, whereas the SDK sends its targeting with the load.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (builder.adUnitId != null && builder.adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(0x43, 0xA0, 0x47));
        NativeAd ad = new NativeAd("Test ad", "Install",
            new BitmapDrawable(builder.context.getResources(), icon), new MediaContent());
        if (builder.nativeAdListener != null) {
          builder.nativeAdListener.onNativeAdLoaded(ad);
        }
      } else if (builder.adListener != null) {
        builder.adListener.onAdFailedToLoad(new LoadAdError("invalid ad unit id: " + builder.adUnitId));
      }
    });
  }

  public static final class Builder {
    private final Context context;
    private final String adUnitId;
    private NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private AdListener adListener;

    public Builder(Context context, String adUnitId) {
      this.context = context;
      this.adUnitId = adUnitId;
    }

    public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
      this.nativeAdListener = listener;
      return this;
    }

    /**
     * The options are dropped here, unlike the SDK, which applies settings such as media aspect
     * ratio or AdChoices placement to the ads it loads.
     */
    public Builder withNativeAdOptions(NativeAdOptions options) {
      return this;
    }

    public Builder withAdListener(AdListener listener) {
      this.adListener = listener;
      return this;
    }

    public AdLoader build() {
      return new AdLoader(this);
    }
  }
}
