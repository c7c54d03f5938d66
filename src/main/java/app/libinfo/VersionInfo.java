package app.libinfo;

public final class VersionInfo {
  public static String getVersionString() {
    // Returns null rather than throwing when the referenced class can't be loaded at runtime.
    try {
        return db.d_2.s.toString();
    } catch (NoClassDefFoundError error) {
        return null;
    }
  }
}
