/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package com.teltario.soundrecorder.service;

public interface ServiceUpdateListener {
}
