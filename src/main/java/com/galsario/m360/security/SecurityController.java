package com.galsario.m360.security;

/**
 * Security state owned by the server list screen. It holds no resources, so release() has nothing
 * to free; callers drop the reference after calling it.
 */
public class SecurityController {

    public void release() {
    }
}
