/*
 * Builds the greenDAO master for schema version 1. The constructor registers AirplayServerDao so
 * that its configuration lands in daoConfigMap, and newSession clones that configuration into an
 * AirplayDaoSession. createAllTables and dropAllTables pass on to that DAO's static table methods,
 * and the open helpers call them from the SQLiteOpenHelper callbacks.
 */
package com.galsario.m360.recent.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class AirplayDaoMaster extends de.greenrobot.dao.AbstractDaoMaster  {
    
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
     * next open call onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        AirplayServerDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        AirplayServerDao.dropTable(db, ifExists);
    }
    
    /**
     * Fixes the helper's version to SCHEMA_VERSION; subclasses still have to supply onUpgrade.
     */
    public static abstract class BaseOpenHelper extends SQLiteOpenHelper {
        
        public BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false, so this fails if the table exists; here it is reached only for
            // a new file or right after a drop.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class UpgradeOpenHelper extends BaseOpenHelper {
        
        public UpgradeOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public AirplayDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AirplayServerDao.class);
    }

    @Override
    public AirplayDaoSession newSession() {
        // The default session caches loaded entities by key in a Session identity scope.
        return new AirplayDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public AirplayDaoSession newSession(IdentityScopeType type) {
        return new AirplayDaoSession(db, type, daoConfigMap);
    }
    
}
