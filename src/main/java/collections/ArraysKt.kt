/*
 * Array helpers: a list view over an array and an index-range copy.
 */
package collections

internal inline fun <T> Array<out T>.asListView(): List<T> = ArraysUtil.asList(this)

fun <T> Array<T>.copyInto(destination: Array<T>, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = size): Array<T> {
    // Copies endIndex minus startIndex elements, so 2 to 5 copies three.
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}
