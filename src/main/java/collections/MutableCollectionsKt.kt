/*
 * Adds each element of an Iterable to a collection, reporting whether the collection changed.
 */
package collections

fun <T> MutableCollection<in T>.addAll(elements: Iterable<T>): Boolean {
    if (elements is Collection) {
        // Collections go through the bulk member addAll.
        return addAll(elements)
    }
    var result = false
    for (item in elements) {
        if (add(item)) {
            result = true
        }
    }
    return result
}
