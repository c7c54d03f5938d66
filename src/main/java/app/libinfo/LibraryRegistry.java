package app.libinfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The process-wide set of library versions registered at run time. */
public class LibraryRegistry {
    public static final LibraryRegistry instance = new LibraryRegistry();

    public final Set<LibraryInfo> versions = new HashSet<>();

    public static LibraryRegistry getInstance() {
        return instance;
    }

    /** A copy of the versions registered so far. */
    public Set<LibraryInfo> getRegisteredVersions() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
