// Stand-in for Firebase's deferred value (firebase is not served), under the name the code uses.
package s8;

/** A value that may become available later: a runs the handler once it is. */
public interface a_2<T> {
    void a(Handler<T> handler);

    /** Called with a provider of the value once the value is available. */
    interface Handler<T> {
        void handle(Provider<T> provider);
    }

    interface Provider<T> {
        T get();
    }
}
