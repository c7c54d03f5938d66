/*
 * Wraps one element in an immutable one-element java.util set.
 */
package collections

import java.util.Collections

fun <T> singletonSetOf(element: T): Set<T> = Collections.singleton(element)
