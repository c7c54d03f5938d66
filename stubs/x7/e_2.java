// Stand-in for Firebase's component container (firebase is not served), under the name the code uses.
package x7;

import java.util.Set;

/** The container that components get their dependencies from: a gives one instance, b a set. */
public interface e_2 {
    <T> T a(Class<T> type);

    <T> Set<T> b(Class<T> type);
}
