package shapes;

/**
 * Something that can report its index.
 */
public interface IndexedLayout {
    /**
     * Each implementation defines what the index means and its range.
     */
    int getIndex();
}
