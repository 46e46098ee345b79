/*
 * Represents the outcome of a key request: either a Success, which carries the result string and
 * whether it came from a cache, or one of several Failure kinds. toText turns a Failure into a
 * short message.
 */
package com.teltario.soundrecorder.common.key_encriptor

import com.teltario.soundrecorder.common.utils.Utils

sealed class DmObject {
    sealed class Failure : DmObject() {
        data class ServerFailure(val retCode: Int, val message: String): Failure()
        data object UnpackFailure : Failure()
        data class DecryptFailure(val message: String): Failure()
        data class UnknownFailure(val message: String): Failure()
        data object BindServiceFailure: Failure()
        data object TimeoutFailure: Failure()

        /**
         * The when is exhaustive over the sealed subclasses, so adding a Failure kind without a
         * branch here stops compilation.
         */
        fun toText(): String = when (this) {
            is DmObject.Failure.DecryptFailure -> "decrypt failure: $message"
            is DmObject.Failure.ServerFailure -> message
            is DmObject.Failure.UnknownFailure -> message
            is DmObject.Failure.UnpackFailure -> "unpack failure"
            is DmObject.Failure.BindServiceFailure -> "cannot bind key service"
            is DmObject.Failure.TimeoutFailure -> "timeout"
        }
    }

    data class Success(val fromCache: Boolean, val result: String): DmObject() {
        override fun toString(): String {
            // The result goes through Utils.abbr instead of being printed whole.
            return "Success(fromCache=$fromCache, result='${Utils.abbr(result)}')"
        }
    }
}
