// Stand-in for the Flutter engine's Android embedding, which no registry here serves:
// a native view that the host embeds in its widget tree.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
