/*
 * Reader extensions that copy every character into a Writer or a String; neither closes the
 * reader.
 */
package io

import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

@Throws(IOException::class)
fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
  var charsCopied: Long = 0
  val buffer = CharArray(bufferSize)
  // Copying stops at the -1 end-of-stream result; the total is the sum of chars written.
  var chars = this.read(buffer)
  while (chars >= 0) {
    out.write(buffer, 0, chars)
    charsCopied += chars
    chars = this.read(buffer)
  }
  return charsCopied
}

fun Reader.readText(): String {
  val buffer = StringWriter()
  copyTo(buffer)

  return buffer.toString()
}
