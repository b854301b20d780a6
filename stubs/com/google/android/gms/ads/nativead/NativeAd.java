// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a loaded native ad.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.MediaContent;

public class NativeAd {
  private String headline;
  private String callToAction;
  private Image icon;
  private MediaContent mediaContent;

  /**
   * The SDK's NativeAd is abstract and is made by the loader; this public constructor lets the
   * loader here build one directly.
   */
  public NativeAd(String headline, String callToAction, Drawable icon, MediaContent mediaContent) {
    this.headline = headline;
    this.callToAction = callToAction;
    this.icon = icon == null ? null : new Image(icon);
    this.mediaContent = mediaContent;
  }

  public String getHeadline() {
    return headline;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public Image getIcon() {
    return icon;
  }

  public MediaContent getMediaContent() {
    return mediaContent;
  }

  /** Releases the ad's assets; a destroyed ad has nothing left to show. */
  public void destroy() {
    headline = null;
    callToAction = null;
    icon = null;
    mediaContent = null;
  }

  public static final class Image {
    private final Drawable drawable;

    Image(Drawable drawable) {
      this.drawable = drawable;
    }

    public Drawable getDrawable() {
      return drawable;
    }
  }

  public interface OnNativeAdLoadedListener {
    void onNativeAdLoaded(NativeAd ad);
  }
}
