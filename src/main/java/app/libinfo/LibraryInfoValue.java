/*
 * Immutable LibraryInfo holding a library name and version; it rejects null for either at
 * construction and compares instances by both fields.
 */
package app.libinfo;

import javax.annotation.Nonnull;

public final class LibraryInfoValue extends LibraryInfo {
    public final String libraryName;
    public final String version;

    public LibraryInfoValue(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override @Nonnull public String getLibraryName() {
        return libraryName;
    }

    @Override @Nonnull public String getVersion() {
        return version;
    }

    /**
     * Labels the output LibraryVersion, so name "a" and version "1" print as
     * LibraryVersion{libraryName=a, version=1}.
     */
    @Override public String toString() {
        return "LibraryVersion{"
                + "libraryName=" + libraryName + ", "
                + "version=" + version
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality accepts any LibraryInfo, not only this class, and compares name and version
        // through the getters.
        if (o instanceof LibraryInfo) {
            LibraryInfo that = (LibraryInfo) o;
            return this.libraryName.equals(that.getLibraryName())
                    && this.version.equals(that.getVersion());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes both fields using the multiplier 1000003, consistent with equals, so equal values
        // hash alike.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= libraryName.hashCode();
        h$ *= 1000003;
        h$ ^= version.hashCode();
        return h$;
    }
}
