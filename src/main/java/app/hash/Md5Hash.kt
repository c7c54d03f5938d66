/*
 * Hashes a string's bytes with MD5 into lowercase hex, returning the input unchanged if hashing
 * throws.
 */
package app.hash

import java.security.MessageDigest

class Md5Hash {

    companion object {

        fun md5(input: String): String {
            var result = input
            try {
                val instance: MessageDigest = MessageDigest.getInstance("MD5")
                val digest = instance.digest(input.toByteArray())
                val buffer = StringBuffer()
                for (b in digest) {
                    // Masking maps a negative byte such as -1 to 255 ("ff"), and padding turns
                    // 0x0a into "0a", so each byte gives two characters.
                    var s = Integer.toHexString(b.toInt() and 0xff)
                    if (s.length < 2) {
                        s = "0$s"
                    }
                    buffer.append(s)
                }
                result = buffer.toString()
            } catch (e: Exception) {
            }
            return result
        }
    }
}
