/*
 * ShareLauncher reports through this interface: either onError, or onActivityOpen(true) followed
 * by onSuccess.
 */
package sharing;

import model.ShareError;

public interface ShareCallback {
  void onError(ShareError error);

  void onCancel();

  void onActivityOpen(boolean activityOpen);

  void onSuccess();
}
