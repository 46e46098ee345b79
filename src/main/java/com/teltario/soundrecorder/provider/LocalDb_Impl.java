/*
 * Provides the Room database for the `recorderMap` table at schema version 3. `createOpenHelper`
 * builds a `RoomOpenHelper` whose delegate creates, drops, opens and validates that one table and
 * forwards each lifecycle event to the registered callbacks. The invalidation tracker watches only
 * `recorderMap`. `getDataUao` hands out one lazily built DAO instance, shared by all callers. No
 * migrations or auto-migration specs are declared, so any version change has to be handled outside
 * this class.
 */
package com.teltario.soundrecorder.provider;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalDb_Impl extends LocalDb {
  // Written once under the lock in `getDataUao` and read without it; `volatile` makes a reader
  // that sees it non-null also see the fully constructed DAO.
  private volatile LocalDataDao _localDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 passed to the delegate is the schema version. The two hash strings after the delegate
    // are compared with the hash stored in `room_master_table` on open, to decide whether the
    // on-disk schema matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `id` is an autoincrementing primary key. `path`, `duration` and `lastModified` must be
        // non-null. `tag`, `hash` and both legacy columns may hold null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recorderMap` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `duration` INTEGER NOT NULL, `tag` TEXT, `lastModified` INTEGER NOT NULL, `hash` TEXT, `legacyPhoneNumber` TEXT, `legacyCallerName` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in the fixed row 42. INSERT OR REPLACE keeps that table at a
        // single row even if creation runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '189e079620dcb740801dfda90f41f7bf')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the table discards every stored row, and callbacks are then told a destructive
        // migration happened so they can react to the lost data.
        _db.execSQL("DROP TABLE IF EXISTS `recorderMap`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference is stored before the invalidation tracker is set up and before
        // callbacks run, so both can already reach it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migration steps alter tables; nothing needs
        // restoring afterwards, so `onPostMigrate` is empty.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected column set. The `Column` arguments are name, affinity, not-null
        // flag, primary-key position (1 only for `id`) and default value (none).
        final HashMap<String, TableInfo.Column> _columnsRecorderMap = new HashMap<String, TableInfo.Column>(8);
        _columnsRecorderMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecorderMap.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecorderMap.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecorderMap.put("tag", new TableInfo.Column("tag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecorderMap.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecorderMap.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecorderMap.put("legacyPhoneNumber", new TableInfo.Column("legacyPhoneNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecorderMap.put("legacyCallerName", new TableInfo.Column("legacyCallerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecorderMap = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecorderMap = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecorderMap = new TableInfo("recorderMap", _columnsRecorderMap, _foreignKeysRecorderMap, _indicesRecorderMap);
        // Reads the live table definition from the database. Any difference in columns, foreign
        // keys or indices from the expected info makes validation fail with both descriptions in
        // the message.
        final TableInfo _existingRecorderMap = TableInfo.read(_db, "recorderMap");
        if (! _infoRecorderMap.equals(_existingRecorderMap)) {
          return new RoomOpenHelper.ValidationResult(false, "recorderMap(com.teltario.soundrecorder.provider.LocalData).\n"
                  + " Expected:\n" + _infoRecorderMap + "\n"
                  + " Found:\n" + _existingRecorderMap);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "189e079620dcb740801dfda90f41f7bf", "69494a4d536e84ff8d9fa78dd959f68a");
    // The database file is named by `configuration.name`, and the concrete helper comes from
    // whichever factory the configuration supplies.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views to map, so change notifications come from
    // `recorderMap` alone.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recorderMap");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the converter classes the DAO declares, so Room can check that matching converter
    // instances were supplied when the database was built.
    _typeConvertersMap.put(LocalDataDao.class, LocalDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Both this set and the auto-migration list below are empty, because no automatic migrations
    // exist for this schema.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public LocalDataDao getDataUao() {
    // Double-checked locking: the unsynchronized fast path returns an existing DAO, and the second
    // null check inside the lock keeps two threads from each building one.
    if (_localDataDao != null) {
      return _localDataDao;
    } else {
      synchronized(this) {
        if(_localDataDao == null) {
          _localDataDao = new LocalDataDao_Impl(this);
        }
        return _localDataDao;
      }
    }
  }
}
