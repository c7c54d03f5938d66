package collections

fun <T> emptyList1(): List<T> = emptyList()

// Swaps empty and one-element lists for shared immutable instances.
fun <T> List<T>.orEmpty(): List<T> = when (size) {
    0 -> emptyList1()
    1 -> singletonList1(this[0])
    else -> this
}

/**
 * An empty vararg yields the shared empty list instead of wrapping the array.
 */
fun <T> listOfElements(vararg elements: T): List<T> = if (elements.size > 0) elements.asList1() else emptyList1()
