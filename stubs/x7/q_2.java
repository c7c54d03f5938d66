// Stand-in for Firebase's component dependency (firebase is not served), under the name the code uses.
package x7;

/**
 * A component's dependency on another type: i needs one instance of it, k the set of all
 * instances contributed for it.
 */
public final class q_2 {
    public final Class<?> type;
    public final boolean set;

    public q_2(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static q_2 i(Class<?> type) {
        return new q_2(type, false);
    }

    public static q_2 k(Class<?> type) {
        return new q_2(type, true);
    }
}
