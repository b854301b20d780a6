/*
 * Turns Flutter method-channel calls into Android share actions, one public static handler per
 * target app, each answering the channel's result. Handlers for a specific app first check that
 * its package is installed through isInstalled, which can also send the user to the store, and
 * return a "No corresponding software" error if it is missing. Some targets go through
 * ShareLauncher with a ShareContent and answer from its callback. The others build an ACTION_SEND
 * intent themselves, bound to the app's package or wrapped in a chooser, and report success as
 * soon as the activity starts. The class keeps no state between calls.
 */
package plugin.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ShareContent;
import model.ShareError;
import model.ShareType;
import model.SocialApp;

import sharing.ShareCallback;
import sharing.ShareLauncher;

public class ShareIntents {

  /**
   * Used as the log tag in shareToEmail and also as the error code that shareToYouTube returns.
   */
  private static final String TAG = "x3.a";

  /**
   * 是否安装了指定app，否可跳转app store
   *
   * @return true 为安装
   */
  private static boolean isInstalled(
      String packageName, Context context, boolean openStoreIfMissing) {
    PackageManager packageManager = context.getPackageManager();
    boolean installed;
    try {
      // Presence is detected only by whether this lookup throws NameNotFoundException. The
      // returned info is not read, so the flag only has to satisfy the call.
      packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      if (openStoreIfMissing) {
        // Opening the store is a side effect that happens before false is returned, so a caller
        // that passes true sends the user away even though it only gets back a failure.
        openStore(packageName, context);
      }
      installed = false;
    }
    return installed;
  }

  public static void openStore(String packageName, Context context) {
    try {
      Uri uri = Uri.parse("market://details?id=" + packageName);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      context.startActivity(intent);
    } catch (ActivityNotFoundException anfe) {
      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      context.startActivity(intent);
    }
  }

  // 抖音
  public static void shareToDouYin(MethodCall call, Activity activity, MethodChannel.Result result) {
    String packageName = SocialApp.DouYin.getPackageName();
    if (!isInstalled(packageName, activity, true)) {
      result.error(call.method, "No corresponding software", "");
      return;
    }

    // Each missing argument becomes an empty string, so the code below never handles a null
    // string.
    String shareTypeStr = call.argument("shareType") != null ? call.argument("shareType") : "";
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";
    String tag = call.argument("tag") != null ? call.argument("tag") : "";

    // ShareType.valueOf needs shareType to match an enum constant name exactly; any other value,
    // including the empty default, makes it throw IllegalArgumentException.
    final ShareContent content = new ShareContent(title, detail, url, ShareType.valueOf(shareTypeStr));
    if (!TextUtils.isEmpty(tag)) {
      // The tag string is split on commas without trimming, so "a, b" yields "a" and " b". The
      // list is copied into an ArrayList because Arrays.asList has a fixed size.
      content.tags = new ArrayList<>(Arrays.asList(tag.split(",")));
    }
    // The channel result is answered from this callback rather than here. onError and onCancel
    // report an error, onSuccess reports success, and onActivityOpen does nothing, so merely
    // opening the app completes nothing.
    ShareLauncher.share(SocialApp.DouYin, activity, content, new ShareCallback() {
      @Override
      public void onError(ShareError error) {
        result.error(call.method, error.message, error.message);
      }

      @Override
      public void onCancel() {
        // A cancel is sent to Dart as an error, with the same text as both message and details.
        result.error(call.method, "share cancel", "share cancel");
      }

      @Override
      public void onActivityOpen(boolean activityOpen) {
      }

      @Override
      public void onSuccess() {
        result.success(null);
      }
    });
  }

  // Email
  public static void shareToEmail(MethodCall call, Activity activity, MethodChannel.Result result) {
    // Any of these arguments may be null. Each extra below is added only when its value is
    // present, and lists are added only when they are also non-empty.
    List<String> receivers = call.argument("mailReceivers");
    List<String> copyTos = call.argument("mailCopyTos");
    String subject = call.argument("mailSubject");
    String content = call.argument("mailContent");

    // The mailto: selector limits the apps that can handle the intent to email clients, while the
    // ACTION_SEND intent itself carries the extras.
    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
    selectorIntent.setData(Uri.parse("mailto:"));
    Intent intent = new Intent(Intent.ACTION_SEND);
    if (receivers != null && receivers.isEmpty() == false) {
      // EXTRA_EMAIL and EXTRA_CC take String arrays, so the lists are converted here.
      intent.putExtra(Intent.EXTRA_EMAIL, receivers.toArray(new String[receivers.size()]));
    }
    if (copyTos != null && copyTos.isEmpty() == false) {
      intent.putExtra(Intent.EXTRA_CC, copyTos.toArray(new String[copyTos.size()]));
    }
    if (subject != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
    if (content != null) {
      intent.putExtra(Intent.EXTRA_TEXT, content);
    }
    intent.setSelector(selectorIntent);

    // Success means only that an email app was launched. If no activity can be started, the
    // exception is caught and returned to Dart as an error.
    try {
      activity.startActivity(intent);
      result.success(null);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      result.error("shareToEmail", "No corresponding software", e.getMessage());
    }
  }

  // facebook
  public static void shareToFacebook(MethodCall call, Activity activity, MethodChannel.Result result) {
    // Follows the same flow as shareToDouYin. Only the target app differs.
    String packageName = SocialApp.Facebook.getPackageName();
    if (!isInstalled(packageName, activity, true)) {
      result.error(call.method, "No corresponding software", "");
      return;
    }

    String shareTypeStr = call.argument("shareType") != null ? call.argument("shareType") : "";
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";
    String tag = call.argument("tag") != null ? call.argument("tag") : "";

    final ShareContent content = new ShareContent(title, detail, url, ShareType.valueOf(shareTypeStr));
    if (!TextUtils.isEmpty(tag)) {
      content.tags = new ArrayList<>(Arrays.asList(tag.split(",")));
    }
    ShareLauncher.share(SocialApp.Facebook, activity, content, new ShareCallback() {
      @Override
      public void onError(ShareError error) {
        result.error(call.method, error.message, error.message);
      }

      @Override
      public void onCancel() {
        result.error(call.method, "share cancel", "share cancel");
      }

      @Override
      public void onActivityOpen(boolean activityOpen) {
      }

      @Override
      public void onSuccess() {
        result.success(null);
      }
    });
  }

  // instagram
  public static void shareToInstagram(MethodCall call, Activity activity, MethodChannel.Result result) {
    String packageName = SocialApp.Instagram.getPackageName();
    if (!isInstalled(packageName, activity, true)) {
      result.error(call.method, "No corresponding software", "");
      return;
    }

    String shareTypeStr = call.argument("shareType");
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");

    // title and detail default to "" above, so these extras are always set, possibly to empty
    // strings.
    if (title != null) {
      intent.putExtra(Intent.EXTRA_TITLE, title);
    }
    if (detail != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, detail);
      // detail goes into both the subject and the text, so apps that read only one of them still
      // receive it.
      intent.putExtra(Intent.EXTRA_TEXT, detail);
    }

    Uri fUri = null;
    // The share type chooses the MIME type and stream. For link, the url replaces detail in
    // EXTRA_TEXT. Any other type keeps the plain-text intent with only title and detail.
    if (shareTypeStr.equals(ShareType.localImage.name())) {
      intent.setType("image/*");
      fUri = ShareUris.getImageUri(activity, url);
    } else if (shareTypeStr.equals(ShareType.localVideo.name())) {
      intent.setType("video/*");
      fUri = ShareUris.getVideoUri(activity, url);
    } else if (shareTypeStr.equals(ShareType.link.name())) {
      intent.putExtra(Intent.EXTRA_TEXT, url);
    }

    if (fUri != null) {
      intent.putExtra(Intent.EXTRA_STREAM, fUri);
      // The read grant lets the receiving app open the content Uri attached as the stream.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // Binding the intent to the package skips the chooser. success is reported once the activity
    // starts, and the app's own outcome is not awaited.
    intent.setPackage(packageName);
    activity.startActivity(intent);
    result.success(null);
  }

  // 非国内的app
  public static void shareToNotDomestic(MethodCall call, Activity activity, MethodChannel.Result result) {
    // Always fails, so Dart can tell that this target is not offered on this platform.
    result.error(call.method, "Is Not Domestic", "");
  }

  // messenger
  public static void shareToMessenger(MethodCall call, Activity activity, MethodChannel.Result result) {
    // Builds the same intent as shareToInstagram, aimed at the Messenger package.
    String packageName = SocialApp.Messenger.getPackageName();
    if (!isInstalled(packageName, activity, true)) {
      result.error(call.method, "No corresponding software", "");
      return;
    }

    String shareTypeStr = call.argument("shareType");
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");

    if (title != null) {
      intent.putExtra(Intent.EXTRA_TITLE, title);
    }
    if (detail != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, detail);
      intent.putExtra(Intent.EXTRA_TEXT, detail);
    }

    Uri fUri = null;
    if (shareTypeStr.equals(ShareType.localImage.name())) {
      intent.setType("image/*");
      fUri = ShareUris.getImageUri(activity, url);
    } else if (shareTypeStr.equals(ShareType.localVideo.name())) {
      intent.setType("video/*");
      fUri = ShareUris.getVideoUri(activity, url);
    } else if (shareTypeStr.equals(ShareType.link.name())) {
      intent.putExtra(Intent.EXTRA_TEXT, url);
    }

    if (fUri != null) {
      intent.putExtra(Intent.EXTRA_STREAM, fUri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    intent.setPackage(packageName);
    activity.startActivity(intent);
    result.success(null);
  }

  // sms
  public static void shareToSms(MethodCall call, Activity activity, MethodChannel.Result result) {
    String detail = call.argument("detail") != null ? call.argument("detail") : "";

    Intent intent = new Intent();
    // NEW_TASK lets the SMS app start in its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // On API 21 and below the composer is opened with SENDTO smsto:. Later versions use VIEW with
    // the sms: scheme and the MMS/SMS directory MIME type.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
      intent.setAction(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("smsto:"));
    } else {
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("sms:"));
      intent.setType("vnd.android-dir/mms-sms");
    }

    // The "sms_body" extra carries the message text. An empty detail opens an empty composer.
    intent.putExtra("sms_body", detail);
    activity.startActivity(intent);

    result.success(null);
  }

  // snapChat
  public static void shareToSnapchat(MethodCall call, Activity activity, MethodChannel.Result result) {
    // Same flow as shareToDouYin, except that tags are not read or attached.
    String packageName = SocialApp.SnapChat.getPackageName();
    if (!isInstalled(packageName, activity, true)) {
      result.error(call.method, "No corresponding software", "");
      return;
    }

    String shareTypeStr = call.argument("shareType") != null ? call.argument("shareType") : "";
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";

    final ShareContent content = new ShareContent(title, detail, url, ShareType.valueOf(shareTypeStr));
    ShareLauncher.share(SocialApp.SnapChat, activity, content, new ShareCallback() {
      @Override
      public void onError(ShareError error) {
        result.error(call.method, error.message, error.message);
      }

      @Override
      public void onCancel() {
        result.error(call.method, "share cancel", "share cancel");
      }

      @Override
      public void onActivityOpen(boolean activityOpen) {
      }

      @Override
      public void onSuccess() {
        result.success(null);
      }
    });
  }

  // system
  public static void shareSystem(MethodCall call, Activity activity, MethodChannel.Result result) {
    String shareTypeStr = call.argument("shareType") != null ? call.argument("shareType") : "";
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");

    // Here, unlike the per-app handlers, empty values add no extras at all.
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra(Intent.EXTRA_TITLE, title);
    }

    if (!TextUtils.isEmpty(detail)) {
      intent.putExtra(Intent.EXTRA_SUBJECT, detail);
      intent.putExtra(Intent.EXTRA_TEXT, detail);
    }

    Uri fUri = null;
    // With an empty url no media is attached, and only title and detail are shared.
    if (!TextUtils.isEmpty(url)) {
      if (shareTypeStr.equals(ShareType.localImage.name())) {
        intent.setType("image/*");
        // The application context is passed for the Uri lookups here, while the per-app handlers
        // pass the activity.
        fUri = ShareUris.getImageUri(activity.getApplicationContext(), url);
      } else if (shareTypeStr.equals(ShareType.localVideo.name())) {
        intent.setType("video/*");
        fUri = ShareUris.getVideoUri(activity.getApplicationContext(), url);
      } else if (shareTypeStr.equals(ShareType.link.name())) {
        intent.putExtra(Intent.EXTRA_TEXT, url);
      } else if (shareTypeStr.equals(ShareType.system.name())) {
        // For the system type, title and url are joined with no separator and replace detail in
        // the text. For example, title "T" and url "u" give "Tu".
        intent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(title) ? "" : title) + url);
      }
    }

    if (fUri != null) {
      intent.putExtra(Intent.EXTRA_STREAM, fUri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // The chooser lets the user pick any app that accepts the intent, with "Share to..." as its
    // title.
    Intent chooser = Intent.createChooser(intent, "Share to...");
    activity.startActivity(chooser);
    result.success(null);
  }

  // tiktok
  public static void shareToTikTok(MethodCall call, Activity activity, MethodChannel.Result result) {
    String packageNameTikTok2 = SocialApp.TikTok2.getPackageName();

    // The TikTok2 package is checked first without a store redirect. Only when it is absent is the
    // TikTok package checked, and that check does open the store if it is missing.
    boolean isTikTok2 = isInstalled(packageNameTikTok2, activity, false);

    if (!isTikTok2) {
      String packageName = SocialApp.TikTok.getPackageName();
      if (!isInstalled(packageName, activity, true)) {
        result.error(call.method, "No corresponding software", "");
        return;
      }
    }

    String shareTypeStr = call.argument("shareType") != null ? call.argument("shareType") : "";
    String url = call.argument("url") != null ? call.argument("url") : "";

    Intent shareIntent = null;
    if (shareTypeStr.equals(ShareType.localImage.name())) {
      shareIntent = new Intent();
      // Images go out as SEND_MULTIPLE with a one-element list in EXTRA_STREAM, while video below
      // uses a single ACTION_SEND stream.
      shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
      shareIntent.setType("image/*");
      Uri fUri = ShareUris.getImageUri(activity, url);
      ArrayList<Uri> imageUris = new ArrayList<>();
      imageUris.add(fUri);
      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
    } else if (shareTypeStr.equals(ShareType.localVideo.name())) {
      shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.setType("video/*");
      Uri fUri = ShareUris.getVideoUri(activity, url);
      shareIntent.putExtra(Intent.EXTRA_STREAM, fUri);
    }

    // Any type other than localImage or localVideo launches nothing, yet success is still returned
    // below.
    if (shareIntent != null) {
      // The intent targets whichever of the two packages was found, preferring TikTok2.
      shareIntent.setPackage(isTikTok2 ? SocialApp.TikTok2.getPackageName() : SocialApp.TikTok.getPackageName());
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(shareIntent);
    }

    result.success(null);
  }

  // whatsapp
  public static void shareToWhatsApp(MethodCall call, Activity activity, MethodChannel.Result result) {
    String packageName = SocialApp.WhatsApp.getPackageName();
    if (!isInstalled(packageName, activity, true)) {
      result.error(call.method, "No corresponding software", "");
      return;
    }

    String shareTypeStr = call.argument("shareType");
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";

    // Only localImage, localVideo and link start an activity. Any other type falls through to
    // success without sharing.
    if (shareTypeStr.equals(ShareType.localImage.name())) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      if (title != null) {
        intent.putExtra(Intent.EXTRA_TITLE, title);
      }
      if (detail != null) {
        intent.putExtra(Intent.EXTRA_SUBJECT, detail);
        intent.putExtra(Intent.EXTRA_TEXT, detail);
      }

      // This overrides the text/plain type set above, so the intent is sent as an image.
      intent.setType("image/*");
      intent.putExtra(Intent.EXTRA_STREAM, ShareUris.getImageUri(activity, url));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setPackage(packageName);
      activity.startActivity(intent);
    } else if (shareTypeStr.equals(ShareType.localVideo.name())) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      if (title != null) {
        intent.putExtra(Intent.EXTRA_TITLE, title);
      }
      if (detail != null) {
        intent.putExtra(Intent.EXTRA_SUBJECT, detail);
        intent.putExtra(Intent.EXTRA_TEXT, detail);
      }

      intent.setType("video/*");
      intent.putExtra(Intent.EXTRA_STREAM, ShareUris.getVideoUri(activity, url));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setPackage(packageName);
      activity.startActivity(intent);
    } else if (shareTypeStr.equals(ShareType.link.name())) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      // A link share sends only the url. title and detail are not attached.
      intent.putExtra(Intent.EXTRA_TEXT, url);
      intent.setPackage(packageName);

      activity.startActivity(intent);
    }

    result.success(null);
  }

  // youtube
  public static void shareToYouTube(MethodCall call, Activity activity, MethodChannel.Result result) {
    String packageName = SocialApp.YouTube.getPackageName();
    if (!isInstalled(packageName, activity, true)) {
      result.error(call.method, "No corresponding software", "");
      return;
    }

    String shareTypeStr = call.argument("shareType");
    String url = call.argument("url") != null ? call.argument("url") : "";
    String title = call.argument("title") != null ? call.argument("title") : "";
    String detail = call.argument("detail") != null ? call.argument("detail") : "";

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");

    if (title != null) {
      intent.putExtra(Intent.EXTRA_TITLE, title);
    }
    if (detail != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, detail);
    }

    Uri uri = null;
    // Only localVideo is handled. Every other type leaves uri null and ends in the error branch
    // below.
    if (shareTypeStr.equals(ShareType.localVideo.name())) {
      intent.setType("video/*");
      uri = ShareUris.getVideoUri(activity, url);
    }

    if (uri != null) {
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setPackage(packageName);
      activity.startActivity(intent);
      result.success(null);
    } else {
      // The error code here is TAG rather than the method name that the other errors use.
      result.error(TAG, "shareType is not exist", "");
    }
  }

}
