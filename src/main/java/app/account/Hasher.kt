package app.account

import android.util.Base64
import com.tortetor.utils.TorteTor
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hashes for keys, request validation and ids, and the encryption of the session token at rest
 * (AES-GCM with a key derived from TorteTor.encryptionKey).
 */
object Hasher {
    /**
     * One shared generator serves both random strings and IVs.
     */
    private val random = SecureRandom()
    private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /** SHA-256 of the UTF-8 bytes, as 64 lowercase hex characters. */
    fun hash(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** A 64-character hex digest, long enough to be cut into keys and ids. */
    fun digest(input: String): String = hash(input)

    /**
     * Each character is drawn evenly from the 62 letters and digits; a length of 0 or less gives
     * "".
     */
    fun randomString(length: Int): String =
        (1..length).map { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] }.joinToString("")

    /**
     * SHA-256 yields 32 bytes, so this is an AES-256 key; another encryptionKey makes earlier
     * ciphertexts fail to decrypt.
     */
    private fun key(): SecretKeySpec =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(TorteTor.encryptionKey.toByteArray(Charsets.UTF_8)), "AES")

    /** Base64 of a random 12-byte IV followed by the AES-GCM ciphertext. */
    fun encrypt(plain: String): String {
        // A fresh IV per call, because GCM must not reuse an IV under the same key.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal appends the 16-byte tag: "abc" gives 12 + 3 + 16 = 31 bytes, 44 Base64
        // characters.
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** The plain text, or null when the input is not something encrypt() made with this key. */
    fun decrypt(encrypted: String): String? = try {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV; input too short for an IV and tag throws and ends in
        // null.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
        String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    } catch (e: Exception) {
        // Bad Base64, a wrong key or altered bytes all give null instead of an exception.
        null
    }
}
