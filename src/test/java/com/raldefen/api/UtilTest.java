/*
 * Checks Util's log: setLogOptions chooses which flags are kept and whether logging is on, and
 * getLog(-1) returns the kept lines joined by newlines, or null when none were kept. setUp clears
 * the log so each test starts empty.
 */
package com.raldefen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class UtilTest {

    @Before
    public void setUp() {
        Util.clearLog();
    }

    @Test
    public void onlyEnabledFlagsAreKept() {
        Util.setLogOptions(0x20000, true);
        Util.log(0x20000, "service");
        Util.log(0x40000, "dialog");
        assertEquals("service\n", Util.getLog(-1));
    }

    @Test
    public void disabledLogKeepsNothingAndEmptyLogIsNull() {
        Util.setLogOptions(-1, false);
        Util.log(0x20000, "service");
        assertNull(Util.getLog(-1));
    }
}
