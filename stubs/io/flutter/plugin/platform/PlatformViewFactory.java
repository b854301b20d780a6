// Stand-in for the Flutter engine's Android embedding, which no registry here serves:
// what the host calls to make a PlatformView for a view id and its creation arguments.
package io.flutter.plugin.platform;

import android.content.Context;

/**
 * Flutter's factory is also built with a codec for the creation arguments.
 */
public abstract class PlatformViewFactory {
  public abstract PlatformView create(Context context, int viewId, Object args);
}
