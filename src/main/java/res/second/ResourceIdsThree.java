/*
 * Declares one integer resource identifier as a public compile-time constant.
 */
package res.second;

public final class ResourceIdsThree {
  public static final int resourceId = 2130903406;
}
