/*
 * Maps the bridge's algorithm names to JCA names, through javaName for digests and HMACs and
 * through the mode suffix for AES. It then runs digests, HMACs, random bytes, AES and RSA
 * public-key encryption with them. Every method is stateless, and the two base64 helpers convert
 * in each direction.
 */
package com.ixbefen.tv.plugin

import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Crypto for the sandbox bridge. Algorithm and mode names are Node-style ("md5", "sha256",
 * "aes-128-cbc"); bytes cross the bridge as base64.
 */
object CryptoUtils {
    /**
     * Lowercase hex with two digits per byte, so an MD5 is always 32 characters.
     */
    fun md5Hex(input: String): String =
        digestBytes("md5", input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun base64ToBytes(b64: String): ByteArray = Base64.decode(b64, Base64.DEFAULT)

    /**
     * NO_WRAP keeps the output on one line, whereas DEFAULT would break it every 76 characters.
     */
    fun bytesToBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    // "sha256" -> "SHA-256", "md5" -> "MD5"
    private fun javaName(algorithm: String): String {
        // Case and hyphens are dropped first, so "SHA-1" becomes "sha1" and then "SHA-1", and
        // "sha512" becomes "SHA-512".
        val a = algorithm.lowercase(Locale.ROOT).replace("-", "")
        // Any name not starting with "sha" is only uppercased, so an unsupported one fails in
        // getInstance.
        return if (a.startsWith("sha")) "SHA-" + a.removePrefix("sha") else a.uppercase(Locale.ROOT)
    }

    fun digestBytes(algorithm: String, data: ByteArray): ByteArray =
        MessageDigest.getInstance(javaName(algorithm)).digest(data)

    fun hmacBytes(algorithm: String, key: ByteArray, data: ByteArray): ByteArray {
        // "sha256" becomes "SHA-256" and then "HmacSHA256"; "md5" becomes "HmacMD5". The same name
        // serves as the key spec algorithm.
        val name = "Hmac" + javaName(algorithm).replace("-", "")
        val mac = Mac.getInstance(name)
        mac.init(SecretKeySpec(key, name))
        return mac.doFinal(data)
    }

    /**
     * A fresh SecureRandom for each call. A size of 0 gives an empty array.
     */
    fun randomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

    fun aesEncrypt(data: ByteArray, mode: String, key: ByteArray, iv: ByteArray?): ByteArray =
        aes(Cipher.ENCRYPT_MODE, data, mode, key, iv)

    fun aesDecrypt(data: ByteArray, mode: String, key: ByteArray, iv: ByteArray?): ByteArray =
        aes(Cipher.DECRYPT_MODE, data, mode, key, iv)

    // "aes-128-cbc" -> AES/CBC/PKCS5Padding; stream modes take no padding; a missing IV is zeros.
    private fun aes(opmode: Int, data: ByteArray, mode: String, key: ByteArray, iv: ByteArray?): ByteArray {
        // Only the text after the last '-' picks the mode: "aes-256-ctr" gives "CTR". The key
        // length comes from key itself, not from the name. A name without '-' is used whole.
        val block = mode.substringAfterLast('-').uppercase(Locale.ROOT)
        // Any mode other than the four named, including "CBC" itself, falls to CBC with padding.
        val cipher = when (block) {
            "ECB" -> Cipher.getInstance("AES/ECB/PKCS5Padding")
            "CTR", "CFB", "OFB" -> Cipher.getInstance("AES/$block/NoPadding")
            else -> Cipher.getInstance("AES/CBC/PKCS5Padding")
        }
        val keySpec = SecretKeySpec(key, "AES")
        // ECB takes no IV; every other mode needs one of 16 bytes for AES.
        if (block == "ECB") cipher.init(opmode, keySpec)
        else cipher.init(opmode, keySpec, IvParameterSpec(iv ?: ByteArray(16)))
        return cipher.doFinal(data)
    }

    fun rsaEncryptPkcs1Base64(data: ByteArray, pemKey: String): String {
        // Strips the BEGIN and END armour lines and all whitespace, leaving the base64 of an X.509
        // SubjectPublicKeyInfo DER key.
        val der = base64ToBytes(pemKey.replace(Regex("-----[^-]+-----|\\s"), ""))
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return bytesToBase64(cipher.doFinal(data))
    }
}
