/*
 * Encrypts strings and decrypts bytes with DES in CBC mode, using a caller-supplied key and a
 * fixed IV. Encryption pads with PKCS5 and returns hex from ByteTool. Decryption uses no padding
 * and trims the plaintext after its last closing brace. Both wrap any failure in a new Exception.
 */
package com.rennovo.xyyd.utils

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

object DesCbcUtil {
    /**
     * Its 8 bytes are the IV for both directions, so data must be decrypted with this same value.
     */
    const val IVPrams = "Mv\$Lock&"

    @Throws(Exception::class)
    fun encode(key: String, data: String): String {
        return encode(key, data.toByteArray())
    }

    @Throws(Exception::class)
    private fun encode(key: String, data: ByteArray): String {
        try {
            // DESKeySpec uses only the first 8 bytes of the key and throws if fewer are given.
            val dks = DESKeySpec(key.toByteArray())
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val secretKey = keyFactory.generateSecret(dks)

            // using DES in CBC mode
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")

            val iv = IvParameterSpec(IVPrams.toByteArray())

            // do the encryption with that key
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv)
            return ByteTool.bytesToHex(cipher.doFinal(data))
        } catch (e: Exception) {
            throw Exception(e)
        }
    }


    @Throws(Exception::class)
    fun decode(key: String, data: ByteArray?): String {
        try {
            val dks = DESKeySpec(key.toByteArray())
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val secretKey = keyFactory.generateSecret(dks)

            // using DES in CBC mode
            val cipher = Cipher.getInstance("DES/CBC/NoPadding")
            val iv = IvParameterSpec(IVPrams.toByteArray())

            // do the decryption with that key
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv)
            val decryptedData = cipher.doFinal(data)
            val string = String(decryptedData)
            // Keeps text up to and including the last '}', so '{"a":1}' followed by filler bytes
            // becomes '{"a":1}'. Text with no '}' becomes empty.
            return string.substring(0, string.lastIndexOf("}") + 1)
        } catch (e: Exception) {
            throw Exception(e)
        }
    }
}
