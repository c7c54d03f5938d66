package collections

fun <T> sharedEmptySet(): Set<T> = emptySet()

// Swaps empty and one-element sets for shared immutable instances.
fun <T> Set<T>.optimizeReadOnlySet(): Set<T> = when (size) {
    0 -> sharedEmptySet()
    // Sets have no index, so the sole element is taken from the iterator.
    1 -> singletonSetOf(iterator().next())
    else -> this
}
