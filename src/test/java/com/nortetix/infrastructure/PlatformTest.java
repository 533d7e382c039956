package com.nortetix.infrastructure;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlatformTest {

    @Test
    void osNamesMapToPlatforms() {
        assertEquals(Platform.mac, Platform.forOsName("Mac OS X"));
        assertEquals(Platform.windows, Platform.forOsName("Windows Server 2019"));
        assertEquals(Platform.linux, Platform.forOsName("Linux"));
    }

    @Test
    void currentPlatformIsThisMachine() {
        assertEquals(Platform.forOsName(System.getProperty("os.name")), Platform.current);
        assertTrue(Platform.isLin());
        assertFalse(Platform.isMac() || Platform.isWin());
    }
}
