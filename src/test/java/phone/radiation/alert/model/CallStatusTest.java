/*
 * Checks Call's duration wording and CallStatus's radiation level. For example, 125 seconds reads
 * as 2 mins and 5 seconds, 61 takes singulars, 120 drops the zero seconds and 0 reads as 0 mins.
 */
package phone.radiation.alert.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CallStatusTest {

    @Test
    public void durationTextUsesSingularsAndLeavesOutZeroParts() {
        assertEquals("2 mins and 5 seconds", new Call(125).getDurationStr());
        assertEquals("2m 5s", new Call(125).getDurationStrShort());
        assertEquals("1 min and 1 second", new Call(61).getDurationStr());
        assertEquals("2 mins", new Call(120).getDurationStr());
        assertEquals("0 mins", new Call(0).getDurationStrShort());
    }

    @Test
    public void radiationLevelDropsFractionsAndStopsAt100() {
        // 31 of 90 seconds is 34.4%, expected as 34.0.
        assertEquals(34.0, new CallStatus(new Call(90), 31, 0, 31).getRadiationLevel(), 0);
        assertEquals(100.0, new CallStatus(new Call(10), 8, 8, 10).getRadiationLevel(), 0);
    }
}
