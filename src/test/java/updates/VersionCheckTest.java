/*
 * Checks VersionCheck.isPastDate, which takes day, month and year, against today: today and
 * tomorrow are not past, while yesterday and a fixed earlier date are.
 */
package updates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class VersionCheckTest {

    private static boolean isPast(Calendar day) {
        // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
        return VersionCheck.isPastDate(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
    }

    @Test
    public void onlyDaysBeforeTodayArePast() {
        Calendar day = Calendar.getInstance();
        assertFalse(isPast(day));
        // add rolls over month and year ends, so the test holds on any day.
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(isPast(day));
        day.add(Calendar.DAY_OF_MONTH, -2);
        assertTrue(isPast(day));
        assertTrue(VersionCheck.isPastDate(20, 5, 2023));
    }
}
