/*
 * Declares one plain and one suspending method, each taking a nullable value.
 */
package zb

interface a_2 {
    fun a(value: Any?)

    suspend fun b(value: Any?)
}
