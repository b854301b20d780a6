/*
 * Local types attach the file at url as a stream; link and system send url as text.
 */
package model;

public enum ShareType {
  localImage,
  localVideo,
  link,
  system
}
