/*
 * Keeps a local SQLite record of servers behind one greenDAO session, whose AirplayServerDao does
 * every insert, update, query and delete. The constructor opens the database through OpenHelper,
 * which creates or rebuilds the table if needed. Every method then shares the session built there
 * until close. Loaded entities stay in the session's identity scope, and clearCache empties it.
 */
package com.galsario.m360.recent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galsario.m360.recent.dao.AirplayDaoMaster;
import com.galsario.m360.recent.dao.AirplayDaoSession;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.recent.dao.AirplayServerDao;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data store for recently used servers. It uses local database and provides
 * the functionality of adding, updating and querying (ordered by launch count).
 *
 */
public class RecentServerStore {
    
    public static final String DB_NAME = "m360-tx-recent";

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private OpenHelper helper;
    private AirplayDaoSession session;

    public RecentServerStore(Context context) {
        log.trace("");
        helper = new OpenHelper(context, DB_NAME, null);
        // getWritableDatabase opens or creates the file here, running onCreate, onUpgrade or
        // onDowngrade before the session is built on it.
        session = new AirplayDaoMaster(helper.getWritableDatabase()).newSession();
    }

    /**
     * Closes the database the session was built on, so calls to the other methods belong before
     * this one.
     */
    public void close() {
        helper.close();
    }

    public void insert(AirplayServer entity) {
        log.trace("id:{} deviceId:<{}> name:{} address:{}",
            entity.getId(), entity.getDeviceId(), entity.getName(), entity.getAddress());

        session.getAirplayServerDao().insert(entity);
    }

    public void update(AirplayServer entity) {
        log.trace("id:{} deviceId:<{}> name:{} address:{}",
            entity.getId(), entity.getDeviceId(), entity.getName(), entity.getAddress());

        session.getAirplayServerDao().update(entity);
    }

    public List<AirplayServer> loadRecent(int limit) {
        log.trace("limit:{}", limit);

        // Highest launch count first: with limit 3 and counts 7, 2, 9, 4 the result holds the rows
        // with 9, 7 and 4; rows with equal counts come back in no order the query fixes.
        return session.getAirplayServerDao().queryBuilder()
            .orderDesc(AirplayServerDao.Properties.launches)
            .limit(limit)
            .list();
    }

    public AirplayServer findByDeviceId(String deviceId) {
        log.trace("deviceId:<{}>", deviceId);

        List<AirplayServer> list = session.getAirplayServerDao().queryBuilder()
            .where(AirplayServerDao.Properties.deviceId.eq(deviceId))
            .list();
        // Returns the first matching row, or null when none matches; if several rows share a
        // device id, the query sets no order among them.
        if(list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public void delete(AirplayServer item) {
        log.trace("id:{} deviceId:<{}> name:{} address:{}",
            item.getId(), item.getDeviceId(), item.getName(), item.getAddress());

        session.getAirplayServerDao().delete(item);
    }

    /**
     * Removes the servers that are not seen for the last 30 days.
     */
    public void removeStale() {
        log.trace("");

        long now = System.currentTimeMillis();
        // The long literal makes the product 2,592,000,000 ms a long; in int arithmetic it would
        // pass the int maximum and wrap.
        long oneMonthAgo = now - 30 * 24 * 60 * 60 * 1000L;

        // Rows with lastAppear strictly before the cutoff are deleted in SQL only, so entities
        // already loaded stay cached until clearCache.
        session.getAirplayServerDao()
            .queryBuilder()
            .where(AirplayServerDao.Properties.lastAppear.lt(oneMonthAgo))
            .buildDelete()
            .executeDeleteWithoutDetachingEntities();
    }

    public void clearCache() {
        log.trace("");

        // Later loads then build fresh objects from the database instead of returning cached ones.
        session.clearIdentityScope();
    }

    /**
     * Open helper for {@link RecentServerStore} DB.
     *
     */
    class OpenHelper extends AirplayDaoMaster.BaseOpenHelper {
        
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
            log.trace("");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            super.onCreate(db);
            log.trace("");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            log.info("UPGRADE oldVersion:{} newVersion:{}", oldVersion, newVersion);
            // Any version change drops the table and recreates it, so every stored server is lost
            // rather than migrated.
            AirplayDaoMaster.dropAllTables(db, true);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            log.warn("DOWNGRADE oldVersion:{} newVersion:{}", oldVersion, newVersion);
            AirplayDaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }
}
