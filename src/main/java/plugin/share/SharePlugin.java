/*
 * Routes MethodChannel calls to static ShareIntents methods by exact, case-sensitive method name.
 * Each routed call gets the MethodCall, the activity fixed at construction and the Result. Each
 * recognised name reaches exactly one method, and any other name is answered here with
 * notImplemented.
 */
package plugin.share;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Hands each share call from Flutter to the ShareIntents method of the same name. */
public class SharePlugin implements MethodChannel.MethodCallHandler {

  /**
   * The same activity is passed to every routed call for the plugin's whole life.
   */
  private final Activity activity;

  public SharePlugin(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "shareToDouYin": ShareIntents.shareToDouYin(call, activity, result); break;
      case "shareToEmail": ShareIntents.shareToEmail(call, activity, result); break;
      case "shareToFacebook": ShareIntents.shareToFacebook(call, activity, result); break;
      case "shareToInstagram": ShareIntents.shareToInstagram(call, activity, result); break;
      case "shareToNotDomestic": ShareIntents.shareToNotDomestic(call, activity, result); break;
      case "shareToMessenger": ShareIntents.shareToMessenger(call, activity, result); break;
      case "shareToSms": ShareIntents.shareToSms(call, activity, result); break;
      case "shareToSnapchat": ShareIntents.shareToSnapchat(call, activity, result); break;
      case "shareSystem": ShareIntents.shareSystem(call, activity, result); break;
      case "shareToTikTok": ShareIntents.shareToTikTok(call, activity, result); break;
      case "shareToWhatsApp": ShareIntents.shareToWhatsApp(call, activity, result); break;
      case "shareToYouTube": ShareIntents.shareToYouTube(call, activity, result); break;
      // This is the only place the handler answers a Result itself; for routed calls the Result
      // goes on to the called method.
      default: result.notImplemented();
    }
  }
}
