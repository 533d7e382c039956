/*
 * Checks ByteLengthFormat both ways: formatting picks the unit that brings the value below 1024,
 * and parsing accepts plain numbers, unit words and single letters and rejects other text.
 */
package com.nortetix.format;

import org.junit.jupiter.api.Test;

import java.text.ParseException;

import static org.junit.jupiter.api.Assertions.*;

class ByteLengthFormatTest {
    private final ByteLengthFormat format = ByteLengthFormat.getInstance();

    @Test
    void formatsWithTheLargestFittingUnit() {
        assertEquals("512 bytes", format.format(512));
        assertEquals("1.5 KB", format.format(1536L));
        assertEquals("2 MB", format.format(2L * 1024 * 1024));
    }

    @Test
    void parsesPlainNumbersAndUnits() throws ParseException {
        assertEquals(2000000L, format.parseObject("2000000", null));
        assertEquals(500L * 1024, format.parseObject("500 KB"));
        // 1.5 × 1048576 is exact, so the truncated expectation equals the parser's rounded result.
        assertEquals((long) (1.5 * 1024 * 1024), format.parseObject("1.5MB"));
        assertEquals(2L * 1024 * 1024 * 1024, format.parseObject("2 g"));
        // The formatted "1.5 KB" parses back to the same count.
        assertEquals(1536L, format.parseObject(format.format(1536L)));
    }

    @Test
    void rejectsTextThatIsNoSize() {
        // parseObject(String) turns the null result into a ParseException, whether no digits lead
        // the text or the unit letter is unknown.
        assertThrows(ParseException.class, () -> format.parseObject("lots"));
        assertThrows(ParseException.class, () -> format.parseObject("12 parsecs"));
    }
}
