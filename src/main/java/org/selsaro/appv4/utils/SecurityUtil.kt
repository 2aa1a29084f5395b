package org.selsaro.appv4.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's one symmetric scheme, shared with the server and with the download worker's unlock:
 * AES/CBC/PKCS5 under a PBKDF2-HMAC-SHA1 key (65536 iterations, 256 bits, salt "178") and the IV
 * 0..15; the ciphertext travels as Base64. It protects the login, token and logout payloads, the
 * main config's extraText, the chapter data and the backup files.
 */
class SecurityUtil {

    companion object {
        private val key: SecretKeySpec by lazy {
            val spec = PBEKeySpec("YOUR_PBKDF2_PASSWORD".toCharArray(), "178".toByteArray(Charsets.UTF_8), 65536, 256)
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded, "AES")
        }
        private val iv = IvParameterSpec(ByteArray(16) { it.toByte() })
    }

    private fun cipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, key, iv)
        return cipher
    }

    fun encrypt(plain: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /**
     * Throws on text that isn't this scheme's ciphertext.
     */
    fun decrypt(encoded: String): String =
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encoded, Base64.DEFAULT)), Charsets.UTF_8)
}
