/*
 * Share targets, each tied to the package name that ShareLauncher sets on its intent, so only that
 * app can receive the share.
 */
package model;

public enum SocialApp {
  DouYin("com.ss.android.ugc.aweme"),
  Facebook("com.facebook.katana"),
  Instagram("com.instagram.android"),
  Messenger("com.facebook.orca"),
  SnapChat("com.snapchat.android"),
  TikTok("com.zhiliaoapp.musically"),
  TikTok2("com.ss.android.ugc.trill"),
  WhatsApp("com.whatsapp"),
  YouTube("com.google.android.youtube");

  private final String packageName;

  SocialApp(String packageName) {
    this.packageName = packageName;
  }

  public String getPackageName() {
    return packageName;
  }
}
