// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the media (image or video)
// of a native ad.
package com.google.android.gms.ads;

public final class MediaContent {
}
