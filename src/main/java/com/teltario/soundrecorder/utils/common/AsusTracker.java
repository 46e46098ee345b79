/*
 * Declares a class with no fields or methods.
 */
package com.teltario.soundrecorder.utils.common;

public class AsusTracker {
}
