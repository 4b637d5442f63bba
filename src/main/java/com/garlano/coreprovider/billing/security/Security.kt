/*
 * Verifies a store purchase by decoding the Base64 public key into an RSA key and the Base64
 * signature into bytes. It then checks the signed text's bytes against that signature with
 * SHA1withRSA.
 */
package com.garlano.coreprovider.billing.security

import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signature against the store's public key (X.509, Base64) with SHA1withRSA.
 */
object Security {

    /**
     * @throws IOException when the key is not a Base64 X.509 RSA public key
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // A bad key throws IOException instead of returning false, so callers can tell a bad key
        // from a bad signature.
        val key = generatePublicKey(base64PublicKey)
        // A signature that is not valid Base64 counts as a failed check.
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // toByteArray encodes the text as UTF-8 before it is checked.
                update(signedData.toByteArray())
                verify(signatureBytes)
            }
        } catch (e: SignatureException) {
            false
        }
    }

    private fun generatePublicKey(base64PublicKey: String): PublicKey = try {
        val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
    } catch (e: Exception) {
        // Any decode or key-spec failure becomes an IOException whose message keeps the cause's
        // text.
        throw IOException("Invalid key specification: $e")
    }
}
