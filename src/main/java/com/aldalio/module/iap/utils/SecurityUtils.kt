package com.aldalio.module.iap.utils

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks Play purchase signatures against the app's Base64-encoded X.509 RSA public key.
 */
object SecurityUtils {
    private const val TAG = "SecurityUtils"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True only when signature (Base64) is a SHA1withRSA signature of signedData under the key. An
     * empty key, data or signature never verifies, and a malformed key, signature or Base64 gives
     * false.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            BillUtils.e(TAG, "Purchase verification failed: missing data.")
            return false
        }
        return try {
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(generatePublicKey(base64PublicKey))
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: GeneralSecurityException) {
            BillUtils.e(TAG, "Signature verification failed: $e")
            false
        } catch (e: IllegalArgumentException) {
            BillUtils.e(TAG, "Base64 decoding failed: $e")
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }
}
