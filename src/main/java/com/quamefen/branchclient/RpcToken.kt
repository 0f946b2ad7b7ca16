package com.quamefen.branchclient

import android.content.Context
import java.io.IOException
import java.security.SecureRandom

/**
 * Random RPC token, minted once per process and passed to the embedded Go
 * backend as QUAMEFEN_RPC_TOKEN.
 */
object RpcToken {
    @Volatile private var value: String? = null

    /** Returns the same token as get(); the context is not used. */
    @Throws(IOException::class)
    fun get(context: Context): String {
        return get()
    }

    /** Returns the RPC token, generating one if absent. */
    @Throws(IOException::class)
    fun get(): String {
        value?.let { return it }
        synchronized(this) {
            value?.let { return it }
            val minted = ByteArray(32).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            value = minted
            return minted
        }
    }
}
