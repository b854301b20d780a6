/*
 * Exercises SharePlugin's method-call dispatch under Robolectric. Each test builds a MethodCall
 * from alternating key/value arguments and passes it to onMethodCall with a Result that records
 * every reply. It then inspects the intent the plugin started on the test activity. Target apps
 * count as installed once their package is registered with the shadow package manager. Local files
 * are created in a temporary folder holding their own name as content, so a shared content URI can
 * be read back and matched. Replies pile up in one list across the calls of a test, so a test that
 * calls twice checks both replies in order.
 */
package plugin.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {

  /**
   * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so file
   * names may repeat across tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Activity activity;
  private SharePlugin plugin;

  /** What the host received: "success", "notImplemented" or "error <code> <message>", in order. */
  private final List<String> replies = new ArrayList<>();

  /**
   * JUnit builds a new instance of this class for each test, so replies starts empty every time.
   */
  @Before
  public void setUp() {
    // setup() drives the activity through create, start and resume. Robolectric records the
    // intents it starts rather than launching anything.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = new SharePlugin(activity);
  }

  /**
   * Creates the file with the UTF-8 bytes of its own name as content and returns its path. For
   * example, file("b.jpg") holds the five bytes "b.jpg", which a test later reads back through the
   * shared URI.
   */
  private String file(String name) throws IOException {
    File file = folder.newFile(name);
    Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  /**
   * Registering a PackageInfo is what lets the plugin see the target app; the missing-app test
   * skips this step and gets a store page instead.
   */
  private void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  /**
   * keysAndValues alternates key and value, so an odd count throws ArrayIndexOutOfBoundsException.
   * With no pairs the map is empty, not null.
   */
  private Intent call(String method, Object... keysAndValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      args.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    // Every reply becomes one string in replies. A call that answers twice, or not at all,
    // therefore shows up as a list of the wrong length.
    plugin.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        replies.add("success");
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        replies.add("error " + errorCode + " " + errorMessage);
      }

      @Override
      public void notImplemented() {
        replies.add("notImplemented");
      }
    });
    // Pops the oldest intent started since the last pop, or null when none was started. Tests
    // assertNull on it to show that a call launched nothing.
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Checks that EXTRA_STREAM is a MediaStore row in the given table (images or video) and that the
   * intent grants read permission, which the receiving app needs to open the URI.
   */
  private static void assertStream(String table, Intent intent) {
    Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(String.valueOf(stream), stream.toString().startsWith("content://media/external/" + table + "/media/"));
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void douYinSharesLinkWithTagsThroughLauncher() {
    install("com.ss.android.ugc.aweme");
    Intent intent = call("shareToDouYin", "shareType", "link", "url", "https://x.test/v", "title", "T", "tag", "cat,dog");
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals("com.ss.android.ugc.aweme", intent.getPackage());
    assertEquals("https://x.test/v #cat #dog", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("T", intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * Nothing is installed here. The mailto: selector restricts the send to mail apps, and each
   * address list arrives as a String array.
   */
  @Test
  public void emailCarriesReceiversCopiesSubjectAndBodyBehindMailtoSelector() {
    Intent intent = call("shareToEmail", "mailReceivers", Arrays.asList("a@x.test"), "mailCopyTos", Arrays.asList("c@x.test"),
        "mailSubject", "Hi", "mailContent", "Body");
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals(Uri.parse("mailto:"), intent.getSelector().getData());
    assertArrayEquals(new String[]{"a@x.test"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertArrayEquals(new String[]{"c@x.test"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
    assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Body", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(Arrays.asList("success"), replies);
  }

  @Test
  public void facebookSharesLocalImageThroughLauncher() throws IOException {
    install("com.facebook.katana");
    Intent intent = call("shareToFacebook", "shareType", "localImage", "url", file("a.png"));
    assertEquals("com.facebook.katana", intent.getPackage());
    assertEquals("image/*", intent.getType());
    assertStream("images", intent);
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * Reading the stream back proves the file's bytes were inserted into MediaStore: the content
   * equals the file's name, as file() wrote it.
   */
  @Test
  public void instagramSharesLocalImageAsContentUri() throws IOException {
    install("com.instagram.android");
    Intent intent = call("shareToInstagram", "shareType", "localImage", "url", file("b.jpg"), "detail", "D");
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals("com.instagram.android", intent.getPackage());
    assertEquals("image/*", intent.getType());
    assertEquals("D", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertStream("images", intent);
    Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
      assertEquals("b.jpg", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * Needs no arguments and no installed app. The error code echoes the method name.
   */
  @Test
  public void notDomesticAlwaysRejects() {
    assertNull(call("shareToNotDomestic"));
    assertEquals(Arrays.asList("error shareToNotDomestic Is Not Domestic"), replies);
  }

  @Test
  public void messengerSharesLocalVideoAsContentUri() throws IOException {
    install("com.facebook.orca");
    Intent intent = call("shareToMessenger", "shareType", "localVideo", "url", file("c.mp4"));
    assertEquals("com.facebook.orca", intent.getPackage());
    assertEquals("video/*", intent.getType());
    assertStream("video", intent);
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * Nothing is installed, so this path does not depend on any target package being present.
   */
  @Test
  public void smsOpensMessagingWithBody() {
    Intent intent = call("shareToSms", "detail", "hello");
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("vnd.android-dir/mms-sms", intent.getType());
    assertEquals("hello", intent.getStringExtra("sms_body"));
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * A system shareType sent to a single app falls back to plain text carrying only the URL.
   */
  @Test
  public void snapchatSharesSystemTypeAsUrlText() {
    install("com.snapchat.android");
    Intent intent = call("shareToSnapchat", "shareType", "system", "url", "https://x.test/s");
    assertEquals("com.snapchat.android", intent.getPackage());
    assertEquals("text/plain", intent.getType());
    assertEquals("https://x.test/s", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * checkActivities(true) makes Robolectric throw ActivityNotFoundException when nothing resolves
   * the intent. The plugin must turn that into an error naming the package and start nothing.
   */
  @Test
  public void launcherReportsErrorWhenNoActivityTakesTheShare() {
    install("com.snapchat.android");
    shadowOf(activity.getApplication()).checkActivities(true);
    assertNull(call("shareToSnapchat", "shareType", "link", "url", "https://x.test/s"));
    assertEquals(Arrays.asList("error shareToSnapchat No activity found to share to com.snapchat.android"), replies);
  }

  /**
   * The chooser wraps the send intent in EXTRA_INTENT. Title and url are joined with no separator
   * ("T" + "u" gives "Tu"), and detail becomes the subject.
   */
  @Test
  public void systemShareJoinsTitleAndUrlInChooser() {
    Intent chooser = call("shareSystem", "shareType", "system", "url", "u", "title", "T", "detail", "D");
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Tu", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("D", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * With both packages installed, the trill package wins. Even one image goes out as
   * ACTION_SEND_MULTIPLE with a one-element Uri list.
   */
  @Test
  public void tikTokPrefersTikTok2AndSendsImagesAsList() throws IOException {
    install("com.zhiliaoapp.musically");
    install("com.ss.android.ugc.trill");
    Intent intent = call("shareToTikTok", "shareType", "localImage", "url", file("d.png"));
    assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
    assertEquals("com.ss.android.ugc.trill", intent.getPackage());
    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(1, uris.size());
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * For a link only the URL is sent, and the title is dropped, so EXTRA_TITLE stays null.
   */
  @Test
  public void whatsAppSharesOnlyTheUrlOfALink() {
    install("com.whatsapp");
    Intent intent = call("shareToWhatsApp", "shareType", "link", "url", "https://x.test/w", "title", "T");
    assertEquals("com.whatsapp", intent.getPackage());
    assertEquals("https://x.test/w", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertNull(intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(Arrays.asList("success"), replies);
  }

  /**
   * The second call, with an unsupported type, starts nothing. replies holds both outcomes in call
   * order.
   */
  @Test
  public void youTubeSharesLocalVideoAndRejectsOtherTypes() throws IOException {
    install("com.google.android.youtube");
    Intent intent = call("shareToYouTube", "shareType", "localVideo", "url", file("e.mp4"));
    assertEquals("com.google.android.youtube", intent.getPackage());
    assertStream("video", intent);
    assertNull(call("shareToYouTube", "shareType", "link", "url", "https://x.test/y"));
    assertEquals(Arrays.asList("success", "error x3.a shareType is not exist"), replies);
  }

  /**
   * DATA gives the path behind the first share's MediaStore row. Sharing that path again must
   * reuse the same row, so both URIs are equal.
   */
  @Test
  public void fileAlreadyInMediaStoreIsSharedThroughItsOwnRow() throws IOException {
    install("com.instagram.android");
    Uri first = call("shareToInstagram", "shareType", "localImage", "url", file("h.jpg")).getParcelableExtra(Intent.EXTRA_STREAM);
    String stored;
    try (Cursor cursor = activity.getContentResolver().query(first, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
      cursor.moveToFirst();
      stored = cursor.getString(0);
    }
    Uri again = call("shareToInstagram", "shareType", "localImage", "url", stored).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals(first, again);
  }

  /**
   * With no app installed, the plugin opens the package's store page and still replies with an
   * error. The store intent is the only one started, so the second pop returns null.
   */
  @Test
  public void missingAppOpensStoreAndReplies() {
    Intent store = call("shareToWhatsApp", "shareType", "link", "url", "https://x.test/w");
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=com.whatsapp"), store.getData());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(Arrays.asList("error shareToWhatsApp No corresponding software"), replies);
  }

  /**
   * An unknown method name starts nothing and answers notImplemented.
   */
  @Test
  public void unknownMethodIsNotImplemented() {
    assertNull(call("shareToMySpace"));
    assertEquals(Arrays.asList("notImplemented"), replies);
  }
}
