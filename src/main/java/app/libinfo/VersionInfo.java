/*
 * Reports the bundled Kotlin runtime version, or null when Kotlin classes are missing.
 */
package app.libinfo;

public final class VersionInfo {
  public static String getVersionString() {
    try {
        return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError error) {
        return null;
    }
  }
}
