package stubs.host;

import com.galsario.m360.licensing.ILicensorService;

/**
 * Stand-in for the licensor app's ILicensorService (package com.galsario.m360.licensor). It always
 * refuses: it scores nothing and answers no licence.
 */
public class RefusingLicensor extends ILicensorService.Stub {
    @Override
    public float getScore() {
        return 0f;
    }

    @Override
    public String query(String replyPkg, String replyClass, float score) {
        return null;
    }
}
