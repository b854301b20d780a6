/*
 * An immutable title, detail, url and type, plus tags that can be set later, where null means
 * none. url holds a link, or a file path for local types.
 */
package model;

import java.util.List;

public class ShareContent {
  public final String title;
  public final String detail;
  public final String url;
  public final ShareType type;
  public List<String> tags;

  public ShareContent(String title, String detail, String url, ShareType type) {
    this.title = title;
    this.detail = detail;
    this.url = url;
    this.type = type;
  }
}
