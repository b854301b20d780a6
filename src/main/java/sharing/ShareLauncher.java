/*
 * Builds one ACTION_SEND intent locked to the target app's package. Title and subject come from
 * the content, and the text comes from url or detail plus hashtags. Local files add a MediaStore
 * Uri from ShareUris with read permission granted. The callback hears back as soon as the target
 * activity starts.
 */
package sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import model.ShareContent;
import model.ShareError;
import model.ShareType;
import model.SocialApp;
import plugin.share.ShareUris;

/** Shares to the apps that have no intent of their own in ShareIntents, through ACTION_SEND. */
public class ShareLauncher {

  public static void share(SocialApp app, Activity activity, ShareContent content, ShareCallback callback) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TITLE, content.title);
    intent.putExtra(Intent.EXTRA_SUBJECT, content.detail);

    // Links and system shares send the url as the text, local files the detail beside the stream.
    StringBuilder text = new StringBuilder(
        content.type == ShareType.link || content.type == ShareType.system ? content.url : content.detail);
    if (content.tags != null) {
      for (String tag : content.tags) {
        if (!TextUtils.isEmpty(tag)) {
          // Empty tags are skipped, and a space goes before the hash only after existing text.
          // Detail "Hi" with tags a, "", b gives "Hi #a #b"; empty text with tag a gives "#a".
          text.append(text.length() > 0 ? " #" : "#").append(tag);
        }
      }
    }
    intent.putExtra(Intent.EXTRA_TEXT, text.toString());

    Uri fUri = null;
    if (content.type == ShareType.localImage) {
      // This replaces text/plain, so the target sees the kind of file it gets.
      intent.setType("image/*");
      fUri = ShareUris.getImageUri(activity, content.url);
    } else if (content.type == ShareType.localVideo) {
      intent.setType("video/*");
      fUri = ShareUris.getVideoUri(activity, content.url);
    }
    if (fUri != null) {
      intent.putExtra(Intent.EXTRA_STREAM, fUri);
      // Without this flag the receiving app could not open the content Uri.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    intent.setPackage(app.getPackageName());
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // A target that is not installed throws here, so the callback gets only the error and no
      // success.
      callback.onError(new ShareError("No activity found to share to " + app.getPackageName()));
      return;
    }
    callback.onActivityOpen(true);
    // Success means the target activity was started, not that the user finished sharing.
    callback.onSuccess();
  }
}
