package app.folder;

public interface ResourceController {

    interface ItemListener {
        void onItemReady(String url, String title, String thumb);
    }

    void prepare();

    void release();
}
