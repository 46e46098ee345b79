package com.teltario.soundrecorder.provider

/**
 * Partial-update payloads keyed by row id, each carrying just the new path or tag.
 */
class LocalDataUpdate {
    class Path(val id: Int, val path: String)
    class Tag(val id: Int, val tag: String?)
}
