/*
 * Exposes a single integer resource identifier as a compile-time constant.
 */
package res.first;

public final class ResourceIdsTwo {
  public static final int resourceId = 2131756074;
}
