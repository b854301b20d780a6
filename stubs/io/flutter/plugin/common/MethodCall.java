// Stand-in for the Flutter engine's Android embedding, which no registry here serves:
// a call that the host hands to a plugin, with its method name and arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** Reads one argument from a Map of arguments; null when there are no arguments. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) {
      return null;
    }
    // Unlike Flutter, a JSONObject is not read here and ends in ClassCastException.
    if (arguments instanceof Map) {
      return (T) ((Map<?, ?>) arguments).get(key);
    }
    throw new ClassCastException();
  }
}
