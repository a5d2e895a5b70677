/* Stand-in for the host platform (HR base layer): date formatting and parsing. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The date part only, "yyyy-MM-dd"; null for null. */
    public static String getDate(Date date) {
        return dateToString(date, DatePattern.YYYY_MM_DD);
    }

    public static String dateToString(Date date, DatePattern pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern.getValue()).format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss" when the text is longer than a date, else "yyyy-MM-dd". */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date text", 0);
        }
        return parseDate(text, text.trim().length() > 10 ? DatePattern.YYYY_MM_DD_HH_MM_SS : DatePattern.YYYY_MM_DD);
    }

    public static Date parseDate(String text, DatePattern pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("no date text", 0);
        }
        return new SimpleDateFormat(pattern.getValue()).parse(text.trim());
    }
}
