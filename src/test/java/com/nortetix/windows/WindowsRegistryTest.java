package com.nortetix.windows;

import com.nortetix.infrastructure.Platform;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class WindowsRegistryTest {

    /** The admin daemon falls back to its default folder on this exception, and starts. */
    @Test
    void aSystemWithoutARegistryHasNoEntry() {
        assumeFalse(Platform.isWin());
        assertThrows(NoSuchRegistryEntryException.class, () -> WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\360Works\\MirrorSync", "InstallLocation"));
    }
}
