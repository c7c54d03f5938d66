package collections

fun <T> sharedEmptyList(): List<T> = emptyList()

// Swaps empty and one-element lists for shared immutable instances.
fun <T> List<T>.optimizeReadOnlyList(): List<T> = when (size) {
    0 -> sharedEmptyList()
    1 -> singletonListOf(this[0])
    else -> this
}

/**
 * An empty vararg yields the shared empty list instead of wrapping the array.
 */
fun <T> listOfElements(vararg elements: T): List<T> = if (elements.size > 0) elements.asListView() else sharedEmptyList()
