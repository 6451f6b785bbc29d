package com.galsario.m360.security;

import common.jni.AccessedByNative;

/**
 * Digest credentials for the RAOP connect; the native connect reads the fields by name.
 */
public class AuthBean {

    @AccessedByNative
    private final String user;
    @AccessedByNative
    private final String password;
    @AccessedByNative
    private final String realm;
    @AccessedByNative
    private final String nonce;

    public AuthBean(String user, String password, String realm, String nonce) {
        this.user = user;
        this.password = password;
        this.realm = realm;
        this.nonce = nonce;
    }
}
