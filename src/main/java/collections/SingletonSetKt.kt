package collections

import java.util.Collections

/**
 * Returns an immutable set holding only element, which may be null.
 */
fun <T> singleton1(element: T): Set<T> = Collections.singleton(element)
