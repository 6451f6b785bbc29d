package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.galsario.m360.tx.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsServerListWithNoSession() throws Exception {
        Host host = new Host();
        MainActivity activity = (MainActivity) host.start(MainActivity.class.getName());
        host.pump();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_assistant).getVisibility());
        assertFalse(host.service().isActive());
    }
}
