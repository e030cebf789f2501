/*
 * Calls AppUtils' static helpers directly: the shuffle pick is sampled many times from each start
 * index, and the formatters are checked at their boundaries.
 */
package com.peltalio.laguremixdancel.util;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The shuffle pick and the time and count formats (no Android needed). */
public class AppUtilsTest {

    @Test
    public void shuffleNeverRepeatsTheCurrentSongAndReachesAllOthers() {
        // With one song or none there is no other index, and the pick is 0 in both cases.
        assertEquals(0, AppUtils.nextShuffleIndex(0, 1));
        assertEquals(0, AppUtils.nextShuffleIndex(0, 0));
        for (int current = 0; current < 3; current++) {
            Set<Integer> seen = new HashSet<>();
            // 300 draws make it very unlikely that a fair pick misses one of the two other
            // indices, so the size check shows both are reachable.
            for (int i = 0; i < 300; i++) {
                int next = AppUtils.nextShuffleIndex(current, 3);
                assertNotEquals(current, next);
                seen.add(next);
            }
            assertEquals(2, seen.size());
            for (int index : seen) {
                assertEquals(true, index >= 0 && index < 3);
            }
        }
    }

    @Test
    public void timesAreMinutesAndSecondsWithHoursFromAnHourOn() {
        assertEquals("0:00", AppUtils.formatTime(0));
        assertEquals("0:09", AppUtils.formatTime(9));
        assertEquals("3:05", AppUtils.formatTime(185));
        assertEquals("59:59", AppUtils.formatTime(3599));
        assertEquals("1:00:00", AppUtils.formatTime(3600));
        // Negative seconds show as 0:00, with no sign.
        assertEquals("0:00", AppUtils.formatTime(-5));
        // formatDuration takes milliseconds
        assertEquals("3:05", AppUtils.formatDuration(185999));
        // 7300000 ms is 7300 s, which is 2 h, 1 min and 40 s.
        assertEquals("2:01:40", AppUtils.formatDuration(7300000L));
    }

    @Test
    public void countsAbbreviateThousandsAndMillionsWithoutRoundingUp() {
        assertEquals("0", AppUtils.formatCount(0));
        assertEquals("999", AppUtils.formatCount(999));
        assertEquals("1K", AppUtils.formatCount(1000));
        assertEquals("1.5K", AppUtils.formatCount(1550));
        // 999999 gives 999.9K rather than 1000.0K or 1M, so the decimal is cut, not rounded.
        assertEquals("999.9K", AppUtils.formatCount(999999));
        assertEquals("2M", AppUtils.formatCount(2000000));
        // 12345678 is 12.345678M, cut to one decimal.
        assertEquals("12.3M", AppUtils.formatCount(12345678));
    }
}
