/*
 * Hashes a string's bytes with MD5 into lowercase hex; null input, or a missing MD5 provider,
 * gives an empty string.
 */
package com.zalmevik.news.util2

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Utils {
    fun md5(string: String?): String {
        val buffer = StringBuffer("")
        string?.let {
            try {
                val md = MessageDigest.getInstance("MD5")
                md.update(string.toByteArray())

                val bytes = md.digest()

                for (b in bytes) {
                    // Bytes are signed, so -3 becomes 253 and prints as "fd"; values under 16 get
                    // a leading 0, so 5 prints as "05", which keeps 16 bytes at 32 characters.
                    var i = b.toInt()
                    if (i < 0) {
                        i += 256
                    }
                    if (i < 16) {
                        buffer.append("0")
                    }
                    buffer.append(Integer.toHexString(i))
                }
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

        }



        return buffer.toString()
    }
}
