package com.galsario.m360.recent.dao;

import android.database.sqlite.SQLiteDatabase;

import c.a.a.b.d_2;

import java.util.Map;

public class AirplayDaoSession extends c.a.a.c_2 {

    private final AirplayServerDao airplayServerDao;
    private final c.a.a.c.a_2 airplayServerDaoConfig;

    public AirplayDaoSession(SQLiteDatabase db, d_2 type, Map<Class<? extends c.a.a.a_2<?, ?>>, c.a.a.c.a_2> daoConfigMap) {
        super(db);

        // No null check here: a map without an AirplayServerDao entry fails with a
        // NullPointerException.
        airplayServerDaoConfig = daoConfigMap.get(AirplayServerDao.class).a();
        airplayServerDaoConfig.a(type);

        airplayServerDao = new AirplayServerDao(airplayServerDaoConfig, this);

        a(AirplayServer.class, airplayServerDao);
    }
    
    public void clearIdentityScope() {
        airplayServerDaoConfig.b().a();
    }

    public AirplayServerDao getAirplayServerDao() {
        return airplayServerDao;
    }

}
