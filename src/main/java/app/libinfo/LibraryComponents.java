package app.libinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/** Factories of {@link LibraryInfo} components. */
public class LibraryComponents {
    /**
     * Creates a component which provides a {@link LibraryInfo} for a library with a version resolved
     * by the given version resolver.
     *
     * <p>The component provided depends on the current {@link Context}, and the version will be the
     * value returned by the resolver.
     */
    public static Component<?> createContextComponent(
            String libraryName, VersionResolver<Context> versionResolver) {
        // The version is not resolved here. createLibraryInfo asks the resolver later, with the
        // Context taken from the container.
        return Component.intoSetBuilder(LibraryInfo.class)
                .add(Dependency.required(Context.class))
                .factory(
                        container ->
                                createLibraryInfo(libraryName, versionResolver, container))
                .build();
    }

    /**
     * Creates a {@link Component} which provides a {@link LibraryInfo} from a known library name and
     * version string.
     */
    public static Component<?> createLibraryComponent(
            String libraryName, String version) {
        // The LibraryInfo is built eagerly, so a null name or version throws here, when the
        // component is created.
        return Component.intoSet(LibraryInfo.create(libraryName, version), LibraryInfo.class);
    }

    public static LibraryInfo createLibraryInfo(
            String libraryName, VersionResolver resolver, ComponentContainer container) {
        // A resolver that returns null makes create throw NullPointerException.
        return LibraryInfo.create(
                libraryName, resolver.resolve(container.get(Context.class)));
    }

    /**
     * A function that takes an object representing the context and resolves to a string representing a
     * version of a library.
     */
    public interface VersionResolver<T> {
        String resolve(T context);
    }
}
