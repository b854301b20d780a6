/*
 * Drives three entry points inside a Robolectric activity and prints every call, reply, started
 * intent and MediaStore row. share() answers with a printing Result and then drains the intents
 * the shadow activity recorded. run() first registers an installed package, then runs the share
 * plugin, the ad view factory and MediaKits in turn.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.MediaStore;

import app.garsario.MediaKits;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.firebaseadmob.adView.AdDialogViewFactory;
import plugin.share.SharePlugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Flutter host's part under Robolectric: hands share calls to SharePlugin, makes the
 * native ad view through its factory, and saves a photo through MediaKits, printing what comes back.
 * Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  /**
   * setup() takes the activity through create, start and resume before any call uses it.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private void share(SharePlugin plugin, String method, Map<String, Object> args) {
    System.out.println("call " + method + " " + args);
    plugin.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println("  reply success " + result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        System.out.println("  reply error " + errorCode + ": " + errorMessage);
      }

      @Override
      public void notImplemented() {
        System.out.println("  reply notImplemented");
      }
    });
    Intent started;
    // getNextStartedActivity removes each intent it returns, so each call prints only the intents
    // it started itself.
    while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
      System.out.println("  started " + started + " extras " + started.getExtras());
    }
  }

  @Test
  public void run() throws Exception {
    PackageInfo whatsApp = new PackageInfo();
    whatsApp.packageName = "com.whatsapp";
    // Registering just this one package lets the calls show one target that can be found and one
    // that cannot.
    shadowOf(activity.getPackageManager()).installPackage(whatsApp);

    System.out.println("== Share plugin (WhatsApp installed, Instagram not)");
    SharePlugin plugin = new SharePlugin(activity);
    Map<String, Object> link = new HashMap<>();
    link.put("shareType", "link");
    link.put("url", "https://example.org/clip");
    share(plugin, "shareToWhatsApp", link);
    Map<String, Object> mail = new HashMap<>();
    mail.put("mailReceivers", Arrays.asList("friend@example.org"));
    mail.put("mailSubject", "Look");
    mail.put("mailContent", "https://example.org/clip");
    share(plugin, "shareToEmail", mail);
    // The same link payload, aimed at a package that was never registered.
    share(plugin, "shareToInstagram", link);

    System.out.println("== Native ad view");
    Map<String, Object> params = new HashMap<>();
    params.put("adUnitId", "ca-app-pub-1234567890/987654");
    // The messenger only prints the channel and what was sent on it, so the view's messages show
    // in the output.
    PlatformView view = new AdDialogViewFactory(activity,
        (channel, method, arguments) -> System.out.println("  channel " + channel + " received " + method))
        .create(activity, 1, params);
    activity.setContentView(view.getView());
    // Idling the main looper lets the view's posted work run before the view is disposed.
    shadowOf(Looper.getMainLooper()).idle();
    view.dispose();

    System.out.println("== Media: insertPhoto2DCIM");
    File photo = File.createTempFile("sunset", ".png");
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo);
    System.out.println("  saved to " + MediaKits.insertPhoto2DCIM(activity, "Trips", photo.getPath(), "example"));
    try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[]{"_id", "_display_name", "mime_type", "width", "height", "relative_path"}, null, null, null)) {
      while (cursor.moveToNext()) {
        // Whitespace is collapsed so each row's dump prints on one line.
        System.out.println("  row " + DatabaseUtils.dumpCurrentRowToString(cursor).replaceAll("\\s+", " "));
      }
    }
    // Only the temporary source file is deleted.
    photo.delete();
  }
}
