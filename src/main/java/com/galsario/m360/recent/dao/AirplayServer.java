/*
 * Plain entity for one stored server row, read and written field by field by AirplayServerDao.
 */
package com.galsario.m360.recent.dao;

/**
 * Entity mapped to table AIRPLAY_SERVER.
 */
public class AirplayServer {

    /**
     * Null until the row is inserted; the DAO then sets it to the new row id.
     */
    private Long id;
    /**
     * deviceId, name and address map to NOT NULL columns and are bound with bindString, which
     * rejects null, so they must be set before insert or update.
     */
    private String deviceId;
    private String name;
    private int raopPort;
    private int airplayPort;
    private String address;
    /**
     * Stored as 1 or 0 and read back as true for any nonzero value.
     */
    private boolean auth;
    /**
     * RecentServerStore.loadRecent orders its results by this count, highest first.
     */
    private int launches;
    /**
     * removeStale compares this with System.currentTimeMillis minus 30 days, so it holds epoch
     * milliseconds.
     */
    private long lastAppear;

    public AirplayServer() {
    }

    public AirplayServer(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the column order that readEntity reads.
     */
    public AirplayServer(Long id, String deviceId, String name, int raopPort, int airplayPort, String address, boolean auth, int launches, long lastAppear) {
        this.id = id;
        this.deviceId = deviceId;
        this.name = name;
        this.raopPort = raopPort;
        this.airplayPort = airplayPort;
        this.address = address;
        this.auth = auth;
        this.launches = launches;
        this.lastAppear = lastAppear;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRaopPort() {
        return raopPort;
    }

    public void setRaopPort(int raopPort) {
        this.raopPort = raopPort;
    }

    public int getAirplayPort() {
        return airplayPort;
    }

    public void setAirplayPort(int airplayPort) {
        this.airplayPort = airplayPort;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public int getLaunches() {
        return launches;
    }

    public void setLaunches(int launches) {
        this.launches = launches;
    }

    public long getLastAppear() {
        return lastAppear;
    }

    public void setLastAppear(long lastAppear) {
        this.lastAppear = lastAppear;
    }

}
