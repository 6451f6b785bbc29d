/*
 * Maps AirplayServer to the AIRPLAY_SERVER table for greenDAO: it creates and drops the table,
 * binds entity fields into insert and update statements, and builds entities back from cursor
 * rows. Properties fixes each column's ordinal. The ordinal is the cursor offset used when
 * reading, and one less than the statement index used when binding. So the CREATE column list,
 * Properties, bindValues and both readEntity methods must keep the same order. After an insert,
 * the base DAO passes the row id through updateKeyAfterInsert into the entity.
 */
package com.galsario.m360.recent.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

/**
 * DAO for table AIRPLAY_SERVER.
 */
public class AirplayServerDao extends de.greenrobot.dao.AbstractDao<AirplayServer, Long> {

    public static final String TABLENAME = "AIRPLAY_SERVER";

    /**
     * Properties of entity AirplayServer.<br/>
     * Can be used in queries and for referencing column names.
    */
    public static class Properties {
        /**
         * Only id is the primary key; its column is named _id and the others use upper-case names.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property deviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        public final static Property raopPort = new Property(3, int.class, "raopPort", false, "RAOP_PORT");
        public final static Property airplayPort = new Property(4, int.class, "airplayPort", false, "AIRPLAY_PORT");
        public final static Property address = new Property(5, String.class, "address", false, "ADDRESS");
        public final static Property auth = new Property(6, boolean.class, "auth", false, "AUTH");
        public final static Property launches = new Property(7, int.class, "launches", false, "LAUNCHES");
        public final static Property lastAppear = new Property(8, long.class, "lastAppear", false, "LAST_APPEAR");
    }


    public AirplayServerDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    public AirplayServerDao(de.greenrobot.dao.internal.DaoConfig config, AirplayDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is and no error is raised.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite fills it with the row id when it is bound as null.
        db.execSQL("CREATE TABLE " + constraint + "'AIRPLAY_SERVER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DEVICE_ID' TEXT NOT NULL ," + // 1: deviceId
                "'NAME' TEXT NOT NULL ," + // 2: name
                "'RAOP_PORT' INTEGER NOT NULL ," + // 3: raopPort
                "'AIRPLAY_PORT' INTEGER NOT NULL ," + // 4: airplayPort
                "'ADDRESS' TEXT NOT NULL ," + // 5: address
                "'AUTH' INTEGER NOT NULL ," + // 6: auth
                "'LAUNCHES' INTEGER NOT NULL ," + // 7: launches
                "'LAST_APPEAR' INTEGER NOT NULL );"); // 8: lastAppear
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'AIRPLAY_SERVER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AirplayServer entity) {
        // Clearing first makes an unset id bind as NULL rather than a value left on this reused
        // statement by the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Indexes run ordinal plus one: deviceId has ordinal 1 and binds at 2.
        stmt.bindString(2, entity.getDeviceId());
        stmt.bindString(3, entity.getName());
        stmt.bindLong(4, entity.getRaopPort());
        stmt.bindLong(5, entity.getAirplayPort());
        stmt.bindString(6, entity.getAddress());
        stmt.bindLong(7, entity.isAuth() ? 1L: 0L);
        stmt.bindLong(8, entity.getLaunches());
        stmt.bindLong(9, entity.getLastAppear());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so the key sits at
        // offset itself.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AirplayServer readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset plus 8 in Properties order; only id is checked for
        // NULL, which matches a schema where every other column is NOT NULL.
        AirplayServer entity = new AirplayServer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // deviceId
            cursor.getString(offset + 2), // name
            cursor.getInt(offset + 3), // raopPort
            cursor.getInt(offset + 4), // airplayPort
            cursor.getString(offset + 5), // address
            cursor.getShort(offset + 6) != 0, // auth
            cursor.getInt(offset + 7), // launches
            cursor.getLong(offset + 8) // lastAppear
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AirplayServer entity, int offset) {
        // Refills an existing entity in place, field by field, the same way the constructor-based
        // readEntity does.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setRaopPort(cursor.getInt(offset + 3));
        entity.setAirplayPort(cursor.getInt(offset + 4));
        entity.setAddress(cursor.getString(offset + 5));
        entity.setAuth(cursor.getShort(offset + 6) != 0);
        entity.setLaunches(cursor.getInt(offset + 7));
        entity.setLastAppear(cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AirplayServer entity, long rowId) {
        // The row id SQLite assigned becomes both the entity's id and the returned key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AirplayServer entity) {
        // Returns null for a null entity as well as for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base DAO run update calls, which RecentServerStore.update relies
        // on.
        return true;
    }
    
}
