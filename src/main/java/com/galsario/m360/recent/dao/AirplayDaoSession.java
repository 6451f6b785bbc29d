/*
 * Holds one AirplayServerDao built from its own copy of the master's configuration, so each
 * session gets a separate identity scope of the requested type.
 */
package com.galsario.m360.recent.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class AirplayDaoSession extends de.greenrobot.dao.AbstractDaoSession {

    private final AirplayServerDao airplayServerDao;
    private final de.greenrobot.dao.internal.DaoConfig airplayServerDaoConfig;

    public AirplayDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends de.greenrobot.dao.AbstractDao<?, ?>>, de.greenrobot.dao.internal.DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up next from being shared with other sessions built
        // from the same map.
        airplayServerDaoConfig = daoConfigMap.get(AirplayServerDao.class).clone();
        airplayServerDaoConfig.initIdentityScope(type);

        airplayServerDao = new AirplayServerDao(airplayServerDaoConfig, this);

        // Registering lets the base session send generic calls for AirplayServer to this DAO.
        registerDao(AirplayServer.class, airplayServerDao);
    }
    
    public void clearIdentityScope() {
        airplayServerDaoConfig.getIdentityScope().clear();
    }

    public AirplayServerDao getAirplayServerDao() {
        return airplayServerDao;
    }

}
