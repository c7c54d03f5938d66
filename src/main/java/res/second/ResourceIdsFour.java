/*
 * Keeps one integer resource identifier available as a compile-time constant.
 */
package res.second;

public final class ResourceIdsFour {
  public static final int resourceId = 2131099745;
}
