/* Stand-in for the host platform (kd.bos.*), stand-in only: converts and compares property values for rows, filters and the store. */
package kd.bos.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?(\\.\\d+)?)?");
    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private Values() {
    }

    /** The id a value stands for: the pk of a row, a number as Long, a numeric string as Long, otherwise the value. */
    public static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && NUMBER.matcher(((String) v).trim()).matches() && ((String) v).indexOf('.') < 0) {
            return Long.valueOf(((String) v).trim());
        }
        return v;
    }

    /** A reference: the row itself, or the row of a raw id (any entity) from the store; null otherwise. */
    public static DynamicObject toReference(Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number || v instanceof String) {
            return DataStore.findById(v);
        }
        return null;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** A Date from a Date, a millisecond number, or a "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd" string. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = toStr(v).trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() <= 10 ? "yyyy-MM-dd" : s.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** True for text written as a date field holds it: "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static boolean isDateText(Object v) {
        return v instanceof String && DATE_TEXT.matcher((String) v).matches();
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    /**
     * Equality of a stored value and a filter value across forms: references by id, numbers across
     * Long/Integer/String, booleans against "1"/"0"/"true"/"false", dates against date strings.
     * A missing value equals the empty values the host stores by default (0, "", "0", false).
     */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? isBlank(b) : isBlank(a);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (isNumeric(a) && isNumeric(b)) {
            return new BigDecimal(toStr(a).trim()).compareTo(new BigDecimal(toStr(b).trim())) == 0;
        }
        if ((a instanceof Date || b instanceof Date) && isDateLike(a) && isDateLike(b)) {
            return toDate(a).getTime() == toDate(b).getTime();
        }
        return toStr(a).equals(toStr(b));
    }

    /** Order of two values (numbers, dates, then text); null sorts first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if ((a instanceof Date || b instanceof Date) && isDateLike(a) && isDateLike(b)) {
            return toDate(a).compareTo(toDate(b));
        }
        if (isNumeric(a) && isNumeric(b)) {
            return new BigDecimal(toStr(a).trim()).compareTo(new BigDecimal(toStr(b).trim()));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** The elements of a collection or array filter value; any other value as a one-element list. */
    public static List<Object> elements(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static boolean isBlank(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0;
        }
        String s = toStr(v).trim();
        return s.isEmpty() || "0".equals(s) || "false".equalsIgnoreCase(s);
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || (v instanceof String && NUMBER.matcher(((String) v).trim()).matches());
    }

    private static boolean isDateLike(Object v) {
        return v instanceof Date || v instanceof Number || (v instanceof String && DATE.matcher(((String) v).trim()).matches());
    }
}
