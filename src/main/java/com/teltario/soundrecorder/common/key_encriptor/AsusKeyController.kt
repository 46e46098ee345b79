/*
 * Gets a vendor HAL key service binder by calling the hidden ServiceManager through reflection,
 * asks it to decrypt a key, and turns the hex codes it returns into a plain string. decryptKey
 * runs the whole sequence: ensureBinder fills the cached interface, the decrypt call runs,
 * asciiToString decodes the reply, and release clears the interface on every exit path, so each
 * decryption looks the service up again.
 */
package com.teltario.soundrecorder.common.key_encriptor

import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import com.teltario.soundrecorder.common.utils.AsusLog
import vendor.asus.hardware.asuskey.IAsuskey

class AsusKeyController {

    companion object {
        private const val TAG = "AsusKeyController"

        private const val ASUSKEY_DESCRIPTOR = "vendor.asus.hardware.asuskey.IAsuskey/default"

        // Decodes space-separated hex codes into characters
        private fun asciiToString(input: String): String {
            if(TextUtils.isEmpty(input)){
                AsusLog.w(TAG,"asciiToString input is empty")
                return ""
            }
            val tempStr = input.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            val sb = StringBuilder()
            for (i in tempStr.indices) {
                sb.append(Integer.parseInt(tempStr[i], 16).toChar())
            }
            return sb.toString()
        }
    }

    private var iAsusKey: IAsuskey? = null

    /**
     * Synchronized so that concurrent callers do not both run the lookup. It returns at once while
     * an interface is cached, and leaves the field null when the class, method or service lookup
     * fails, which decryptKey checks.
     */
    @Synchronized
    fun ensureBinder() {
        if (iAsusKey != null) return

        AsusLog.d(TAG, "ensureBinder")
        val serviceManagerClass = try {
            Class.forName("android.os.ServiceManager")
        } catch (e: ClassNotFoundException) {
            AsusLog.e(TAG, "ensureBinder: $e")
            return
        }
        try {
            val getServiceMethod = serviceManagerClass.getMethod(
                "getService",
                String::class.java
            )
            // getService is static, so invoke takes a null receiver; a null result means nothing
            // is registered under the descriptor.
            val getServiceResult = getServiceMethod.invoke(null, ASUSKEY_DESCRIPTOR)
            if (getServiceResult != null) {
                iAsusKey = IAsuskey.Stub.asInterface(getServiceResult as IBinder)
            } else {
                AsusLog.e(TAG, "getAsusKeyService: result is null")
            }
        } catch (e: Exception) {
            AsusLog.e(TAG, "getAsusKeyService: $e")
        }
    }

    fun release() {
        iAsusKey = null
    }

    /**
     * Returns null when no binder could be obtained or the remote call throws RemoteException.
     */
    fun decryptKey(key: String) : String? {
        ensureBinder()
        try {
            if (iAsusKey == null) {
                AsusLog.w(TAG, "decryptKey: iAsusKey is null")
                return null
            }
            val result = iAsusKey!!.decrypt_aes(key.toCharArray())
            return asciiToString(result!!)
        } catch (e: RemoteException) {
            AsusLog.w(TAG, "decryptKey: $e")
            return null
        } finally {
            // Because the interface is cleared here, the next call repeats the ServiceManager
            // lookup.
            release()
        }
    }

}
