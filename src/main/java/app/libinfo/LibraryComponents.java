package app.libinfo;

import android.content.Context;

import x7.q_2;

/** Factories of {@link LibraryInfo} components. */
public class LibraryComponents {
    /**
     * Creates a component which provides a {@link LibraryInfo} for a library with a version resolved
     * by the given version resolver.
     *
     * <p>The component provided depends on the current {@link Context}, and the version will be the
     * value returned by the resolver.
     */
    public static x7.d_2<?> createContextComponent(
            String libraryName, VersionResolver<Context> versionResolver) {
        // The version is not resolved here. createLibraryInfo asks the resolver later, with the
        // Context taken from the container.
        return x7.d_2.j(LibraryInfo.class)
                .b(q_2.i(Context.class))
                .e(
                        container ->
                                createLibraryInfo(libraryName, versionResolver, container))
                .c();
    }

    /**
     * Creates a {@link x7.d_2} which provides a {@link LibraryInfo} from a known library name and
     * version string.
     */
    public static x7.d_2<?> createLibraryComponent(
            String libraryName, String version) {
        // The LibraryInfo is built eagerly, so a null name or version throws here, when the
        // component is created.
        return x7.d_2.i(LibraryInfo.create(libraryName, version), LibraryInfo.class);
    }

    public static LibraryInfo createLibraryInfo(
            String libraryName, VersionResolver resolver, x7.e_2 container) {
        // A resolver that returns null makes create throw NullPointerException.
        return LibraryInfo.create(
                libraryName, resolver.resolve(container.a(Context.class)));
    }

    /**
     * A function that takes an object representing the context and resolves to a string representing a
     * version of a library.
     */
    public interface VersionResolver<T> {
        String resolve(T context);
    }
}
