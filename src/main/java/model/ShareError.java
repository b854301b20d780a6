/*
 * Carries the text that ShareLauncher passes to ShareCallback.onError.
 */
package model;

public class ShareError {
  public final String message;

  public ShareError(String message) {
    this.message = message;
  }
}
