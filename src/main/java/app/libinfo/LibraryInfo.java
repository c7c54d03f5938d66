package app.libinfo;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

/** Contains information about a library (eg, its name and the version). */
@AutoValue
public abstract class LibraryInfo {
    /** A new LibraryInfo with the given parameters. */
    public static LibraryInfo create(String libraryName, String version) {
        // Always a LibraryInfoValue. A null name or version throws NullPointerException.
        return new LibraryInfoValue(libraryName, version);
    }

    @Nonnull
    public abstract String getLibraryName();

    @Nonnull
    public abstract String getVersion();
}
