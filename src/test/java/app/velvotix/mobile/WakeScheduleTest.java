/*
 * Checks WakeSchedule's pure functions against fixed Berlin wall-clock times: the next ring across
 * days, skip dates and the spring DST switch; weekly per-day times and their string form; sunrise
 * lead and snooze limits; and per-day sounds with their raw resource names. Inputs and expected
 * values both come from at(), so they share one zone and one calendar.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class WakeScheduleTest {
    /**
     * A fixed zone keeps the DST switch of 2024-03-31 in the tests, whatever zone the machine
     * uses.
     */
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    /**
     * Seven low bits, one per day; the tests below use bit 1 for Monday.
     */
    private static final int ALL = 0x7F;

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(BERLIN);
        // clear() zeroes the milliseconds too, so results land on whole minutes; month is 1-based
        // here and shifted to Calendar's 0-based month.
        c.clear();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void nextRingAcrossDaysSkipDayAndDst() {
        // Wednesday 2024-03-27 08:00; Berlin moves to summer time on Sunday 2024-03-31.
        long wed = at(2024, 3, 27, 8, 0);
        assertEquals(at(2024, 3, 27, 9, 30), WakeSchedule.nextRing(wed, BERLIN, 9, 30, ALL, null));
        assertEquals(at(2024, 3, 28, 7, 0), WakeSchedule.nextRing(wed, BERLIN, 7, 0, ALL, null));
        // Skipping Thursday's date moves the 07:00 ring to Friday.
        assertEquals(at(2024, 3, 29, 7, 0), WakeSchedule.nextRing(wed, BERLIN, 7, 0, ALL, "2024-03-28"));
        int monday = 1 << 1;
        assertEquals(at(2024, 4, 1, 7, 0), WakeSchedule.nextRing(wed, BERLIN, 7, 0, monday, null));
        // Strictly after: at the ring itself, a Monday-only alarm moves a week on.
        assertEquals(at(2024, 4, 8, 7, 0), WakeSchedule.nextRing(at(2024, 4, 1, 7, 0), BERLIN, 7, 0, monday, null));
        // An empty day mask and an hour of 24 both give -1 instead of a time.
        assertEquals(-1, WakeSchedule.nextRing(wed, BERLIN, 7, 0, 0, null));
        assertEquals(-1, WakeSchedule.nextRing(wed, BERLIN, 24, 0, ALL, null));
        // The DST day keeps 07:00 local, 23 hours after Saturday's; its missing 02:30 rings at 03:30.
        long sat = at(2024, 3, 30, 7, 0);
        // Local 07:00 to 07:00 across the switch is 23 hours of real time, because one hour is
        // skipped.
        assertEquals(23 * 3_600_000L, WakeSchedule.nextRing(sat, BERLIN, 7, 0, ALL, null) - sat);
        // 01:00 CET plus 1.5 real hours is 02:30 CET, which the clocks show as 03:30 CEST.
        assertEquals(at(2024, 3, 31, 1, 0) + 3_600_000L * 3 / 2,
                WakeSchedule.nextRing(at(2024, 3, 31, 1, 0), BERLIN, 2, 30, ALL, null));
    }

    @Test
    public void weeklyTimesPerDay() {
        // Minutes after midnight for each day, -1 for off; index 1 (Monday) is 06:30.
        int[] week = {-1, 6 * 60 + 30, 7 * 60, 7 * 60, 7 * 60, 7 * 60, -1};
        assertArrayEquals(week, WakeSchedule.parseWeekly(WakeSchedule.weeklyToString(week)));
        // A wrong count of entries, or a value of 1440 (one past 23:59), parses to null; a week
        // with every day off has no string form.
        assertNull(WakeSchedule.parseWeekly("1,2,3"));
        assertNull(WakeSchedule.parseWeekly("-1,1440,-1,-1,-1,-1,-1"));
        assertNull(WakeSchedule.weeklyToString(new int[]{-1, -1, -1, -1, -1, -1, -1}));
        // From Friday 08:00 the weekend is off, so Monday 06:30; without Monday, or skipping it, Tuesday 07:00.
        long fri = at(2024, 3, 29, 8, 0);
        assertEquals(at(2024, 4, 1, 6, 30), WakeSchedule.nextRingWeekly(fri, BERLIN, week, ALL, null));
        // Clearing bit 1 drops Monday from the mask, so Tuesday's 07:00 is next.
        assertEquals(at(2024, 4, 2, 7, 0), WakeSchedule.nextRingWeekly(fri, BERLIN, week, ALL & ~(1 << 1), null));
        assertEquals(at(2024, 4, 2, 7, 0), WakeSchedule.nextRingWeekly(fri, BERLIN, week, ALL, "2024-04-01"));
    }

    @Test
    public void sunriseLeadAndSnoozeLimits() {
        long ring = at(2024, 3, 28, 7, 0);
        // A 20-minute lead before 07:00 starts at 06:40, as long as now is still before it; when
        // now is already 06:50, or the lead is 0, the result is -1.
        assertEquals(at(2024, 3, 28, 6, 40), WakeSchedule.sunriseAt(ring, 20, ring - 3_600_000L));
        assertEquals(-1, WakeSchedule.sunriseAt(ring, 20, ring - 10 * 60_000L));
        assertEquals(-1, WakeSchedule.sunriseAt(ring, 0, 0));
        // The asserts show that a count of 3 is refused even with a limit of 9, and 0 of 0 is
        // refused.
        assertTrue(WakeSchedule.canSnooze(2, 3));
        assertFalse(WakeSchedule.canSnooze(3, 3));
        assertFalse(WakeSchedule.canSnooze(3, 9));
        assertFalse(WakeSchedule.canSnooze(0, 0));
        // A 45-minute request is cut to 30 minutes, and 0 is raised to one minute.
        assertEquals(1000 + 30 * 60_000L, WakeSchedule.snoozeUntil(1000, 45));
        assertEquals(1000 + 60_000L, WakeSchedule.snoozeUntil(1000, 0));
    }

    @Test
    public void soundByDay() {
        // One entry per day, with index 0 first; "", null and an unknown name are all accepted as
        // input here.
        String byDay = WakeSchedule.soundByDayToString(
                new String[]{"", "bells", "voice_morning", "bogus!", null, "", "system"});
        assertEquals("glow", WakeSchedule.soundForDay("glow", byDay, 0));
        assertEquals("bells", WakeSchedule.soundForDay("glow", byDay, 1));
        assertEquals("voice_morning", WakeSchedule.soundForDay("glow", byDay, 2));
        // Day 3 held "bogus!", which gives "chime" rather than the default "glow", while the empty
        // day 0 gives the default.
        assertEquals("chime", WakeSchedule.soundForDay("glow", byDay, 3));
        assertEquals("system", WakeSchedule.soundForDay("glow", byDay, 6));
        assertEquals("chime", WakeSchedule.soundForDay(null, null, 2));
        // When no day has a sound, there is no string to store.
        assertNull(WakeSchedule.soundByDayToString(new String[7]));
        assertEquals("ptw_sunrise_chime", WakeSchedule.rawName("chime"));
        assertEquals("ptw_tone_bells", WakeSchedule.rawName("bells"));
        assertEquals("ptw_voice_morning", WakeSchedule.rawName("voice_morning"));
        // "system" has no raw resource, and a voice_ name counts as a voice only when it is a
        // known one.
        assertNull(WakeSchedule.rawName("system"));
        assertTrue(WakeSchedule.isVoice("voice_morning"));
        assertFalse(WakeSchedule.isVoice("voice_X"));
    }
}
