/*
 * Checks DateParser against fixed epoch milliseconds. It covers RSS forms with and without weekday
 * and seconds, Atom forms with Z, a fraction and offsets, and text that must be rejected.
 */
package com.mivorio.dev728754.app796829;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {
    static final long JUN_10 = 1055217600000L;   // 2003-06-10T04:00:00Z
    static final long DEC_13 = 1071340202000L;   // 2003-12-13T18:30:02Z

    @Test
    public void parsesRssDates() {
        assertEquals(JUN_10, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // 13:30:02 at -0500 is 18:30:02 UTC, the same instant as DEC_13.
        assertEquals(DEC_13, DateParser.parse("Sat, 13 Dec 2003 13:30:02 -0500").getTime());
        // The form without seconds gives 18:30:00, which is 2000 ms before DEC_13.
        assertEquals(DEC_13 - 2000, DateParser.parse("13 Dec 2003 18:30 GMT").getTime());
    }

    @Test
    public void parsesAtomDates() {
        assertEquals(DEC_13, DateParser.parse("2003-12-13T18:30:02Z").getTime());
        // 19:30:02+01:00 is 18:30:02Z, and the .25 fraction adds 250 ms.
        assertEquals(DEC_13 + 250, DateParser.parse("2003-12-13T19:30:02.25+01:00").getTime());
        // The pattern also accepts an offset written without a colon.
        assertEquals(DEC_13, DateParser.parse("2003-12-13T13:30:02-0500").getTime());
    }

    @Test
    public void unparsableDatesGiveNull() {
        assertNull(DateParser.parse("yesterday"));
        // A bare date matches neither the Atom pattern nor any RFC 822 pattern.
        assertNull(DateParser.parse("2003-12-13"));
        // Trailing text fails because the whole string must be consumed.
        assertNull(DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT and more"));
    }
}
