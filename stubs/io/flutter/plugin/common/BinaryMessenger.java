// Stand-in for the Flutter engine's Android embedding, which no registry here serves:
// the host's end of the channels, receiving what plugin code reports.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /**
   * Flutter's messenger sends encoded ByteBuffers rather than a method and its arguments.
   */
  void send(String channel, String method, Object arguments);
}
