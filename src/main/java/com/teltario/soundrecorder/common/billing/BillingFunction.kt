/*
 * Lists billing functions; each constant's function string equals its own name.
 */
package com.teltario.soundrecorder.common.billing

enum class BillingFunction(val function: String) {
    RTASR("RTASR"),
    FTASR("FTASR"),
    BTASR("BTASR"),
}
