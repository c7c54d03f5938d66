package collections

fun <T> emptySet1(): Set<T> = emptySet()

// Swaps empty and one-element sets for shared immutable instances.
fun <T> Set<T>.orEmpty(): Set<T> = when (size) {
    0 -> emptySet1()
    // Sets have no index, so the sole element is taken from the iterator.
    1 -> singleton1(iterator().next())
    else -> this
}
