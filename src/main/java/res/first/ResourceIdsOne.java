/*
 * Holds one integer resource identifier as a public compile-time constant.
 */
package res.first;

public final class ResourceIdsOne {
  public static final int resourceId = 2130903334;
}
