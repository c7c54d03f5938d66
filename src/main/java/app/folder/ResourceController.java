/*
 * Declares delete and rename operations, plus a listener that takes an action with old and new
 * paths.
 */
package app.folder;

public interface ResourceController {

    interface ItemListener {
        void onItemReady(String action, String oldPath, String newPath);
    }

    void delete();

    void rename();
}
