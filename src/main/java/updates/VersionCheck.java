package updates;

import java.util.Calendar;

/**
 * Dates after which this version asks to be updated.
 */
public final class VersionCheck {

    /**
     * Whether today is past the given day.
     *
     * @param month 1 to 12
     */
    public static boolean isPastDate(int day, int month, int year) {
        final Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);
        date.add(Calendar.DAY_OF_MONTH, 1);
        return !Calendar.getInstance().before(date);
    }
}
