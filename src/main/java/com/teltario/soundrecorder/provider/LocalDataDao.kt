/*
 * Storage contract for LocalData rows: single and batch inserts return row ids, updates can be
 * full or partial through LocalDataUpdate, rows are looked up by path, listed once or observed as
 * a Flow, and deleted by id.
 */
package com.teltario.soundrecorder.provider

import kotlinx.coroutines.flow.Flow

interface LocalDataDao {
    fun insert(data: LocalData): Long

    fun insert(data: List<LocalData>): List<Long>

    fun insertNoReplace(data: LocalData): Long

    fun update(data: LocalData)

    fun update(data: LocalDataUpdate.Path)

    fun update(data: LocalDataUpdate.Tag)

    fun update(data: List<LocalData>)

    fun query(path: String): LocalData?

    fun queryAll(): List<LocalData>

    fun queryAllFlow(): Flow<List<LocalData>>

    fun delete(ids: List<Int>)
}
