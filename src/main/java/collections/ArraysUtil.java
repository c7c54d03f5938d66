package collections;

import java.util.Arrays;
import java.util.List;

final class ArraysUtil {
    /**
     * A fixed-size list view of the array; writes go through to it.
     */
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
