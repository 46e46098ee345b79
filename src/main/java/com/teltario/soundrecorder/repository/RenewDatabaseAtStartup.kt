package com.teltario.soundrecorder.repository

/**
 * Renew the database on startup.
 */
suspend fun MyDatabaseManager.renewDatabaseAtStartup() {
    // This suspends until renewDatabase on this manager completes.
    renewDatabase()
}
