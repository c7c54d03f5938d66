// Stand-in for Firebase's component class (firebase is not served), under the name the code uses.
package x7;

import java.util.ArrayList;
import java.util.List;

/**
 * A component: the type it provides, its dependencies and the factory that makes its instance from
 * a container. Built by c (one instance of the type) or j (a contribution to the set of that type);
 * i contributes a ready value.
 */
public final class d_2<T> {
    public final Class<T> type;
    public final List<q_2> dependencies;
    public final Factory<T> factory;
    public final boolean intoSet;

    public d_2(Class<T> type, List<q_2> dependencies, Factory<T> factory, boolean intoSet) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
        this.intoSet = intoSet;
    }

    public static <T> Builder<T> c(Class<T> type) {
        return new Builder<>(type, false);
    }

    public static <T> Builder<T> j(Class<T> type) {
        return new Builder<>(type, true);
    }

    public static <T> d_2<T> i(T value, Class<T> type) {
        return j(type).e(container -> value).c();
    }

    /** Makes the component's instance from the container. */
    public interface Factory<T> {
        T create(e_2 container);
    }

    /** b adds a dependency, e sets the factory, c builds the component. */
    public static final class Builder<T> {
        public final Class<T> type;
        public final boolean intoSet;
        public final List<q_2> dependencies = new ArrayList<>();
        public Factory<T> factory;

        public Builder(Class<T> type, boolean intoSet) {
            this.type = type;
            this.intoSet = intoSet;
        }

        public Builder<T> b(q_2 dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> e(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public d_2<T> c() {
            return new d_2<>(type, dependencies, factory, intoSet);
        }
    }
}
