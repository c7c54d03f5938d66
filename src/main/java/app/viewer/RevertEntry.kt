/*
 * Holds one folder's reverse flag as a database row and converts it to and from ContentValues and
 * a Cursor, using the columns id, folder and reverse.
 */
package app.viewer

import android.content.ContentValues
import android.database.Cursor

class RevertEntry(
        recordId: Long = -1,
        private var folder: String = "",
        var reverse: Int = 0) {

    /**
     * recordId can be set only through the constructor; -1 is its default.
     */
    var recordId: Long = recordId
        private set

    companion object {

        @JvmStatic
        fun toContentValues(evt: RevertEntry?): ContentValues? {
            return evt?.let {
                val values = ContentValues()
                values.put("id", it.recordId)
                values.put("folder", it.folder)
                values.put("reverse", it.reverse)
                values
            }
        }

        @JvmStatic
        fun fromCursor(cursor: Cursor?): RevertEntry? {
            var evt: RevertEntry? = null
            try {
                cursor?.let {
                    // A missing column makes getColumnIndexOrThrow throw, which is caught so the
                    // method returns null; a null cursor also yields null.
                    evt = RevertEntry(it.getLong(it.getColumnIndexOrThrow("id")),
                            it.getString(it.getColumnIndexOrThrow("folder")),
                            it.getInt(it.getColumnIndexOrThrow("reverse")))
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            return evt
        }
    }
}
