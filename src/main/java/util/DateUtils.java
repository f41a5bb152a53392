/*
 * Converts a date string in a caller-given pattern to whole seconds since the epoch.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {

    /**
     * Seconds since the epoch of a date written in the given format; 0 when it does not parse.
     */
    public static long dateToSeconds(String format, String date) {
        try {
            // Parsing uses the default time zone and locale, and dividing by 1000 drops the
            // milliseconds, so 1500 ms gives 1.
            return new SimpleDateFormat(format).parse(date).getTime() / 1000L;
        } catch (ParseException e) {
            return 0L;
        }
    }
}
