/*
 * Wraps one element in an immutable one-element java.util list.
 */
package collections

import java.util.Collections

fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)
