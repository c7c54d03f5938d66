/*
 * Builds a user-agent string from the LibraryInfo set supplied by the component container, plus
 * the versions held in a LibraryRegistry. The container part is joined once at construction. The
 * registry part is joined again on every getUserAgent call, so versions registered after
 * construction still appear.
 */
package app.libinfo;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * A {@link UserAgentSource} which returns a custom string of all {@link LibraryInfo} components
 * registered.
 */
public class UserAgentPublisher implements UserAgentSource {
    public final String userAgent;
    public final LibraryRegistry libraries;

    public UserAgentPublisher(Set<LibraryInfo> infos, LibraryRegistry librariesRegistry) {
        userAgent = joinLibraries(infos);
        libraries = librariesRegistry;
    }

    /**
     * Create a component which vends {@link UserAgentSource} by publishing the set of {@link
     * LibraryInfo} dependencies.
     */
    public static Component<UserAgentSource> createComponent() {
        return Component.builder(UserAgentSource.class)
                .add(Dependency.setOf(LibraryInfo.class))
                .factory(UserAgentPublisher::createFromContainer)
                .build();
    }

    public static UserAgentSource createFromContainer(ComponentContainer container) {
        return new UserAgentPublisher(
                container.setOf(LibraryInfo.class), LibraryRegistry.getInstance());
    }

    /**
     * Writes each entry as name/version, separated by single spaces with none trailing, in the
     * set's iteration order; {a 1, b 2} gives "a/1 b/2", and an empty set gives an empty string.
     */
    public static String joinLibraries(Set<LibraryInfo> infos) {
        StringBuilder userAgent = new StringBuilder();
        Iterator<LibraryInfo> it = infos.iterator();
        while (it.hasNext()) {
            LibraryInfo info = it.next();
            userAgent.append(info.getLibraryName()).append('/').append(info.getVersion());
            if (it.hasNext()) {
                userAgent.append(' ');
            }
        }

        return userAgent.toString();
    }

    @Override
    public String getUserAgent() {
        // With an empty registry the cached string is returned unchanged, which avoids a trailing
        // space.
        if (libraries.getRegisteredVersions().isEmpty()) {
            return userAgent;
        }

        return userAgent + ' ' + joinLibraries(libraries.getRegisteredVersions());
    }
}
