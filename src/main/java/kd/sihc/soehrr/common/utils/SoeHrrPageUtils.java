package kd.sihc.soehrr.common.utils;

import java.util.regex.Pattern;

import kd.bos.form.IFormView;

/**
 * Page helpers. A page that opens a child page (formula, validator, sample pages) leaves the
 * spread json in its own page cache, where the child reads it back through its parent view.
 */
public class SoeHrrPageUtils {

    /**
     * Page cache key of the spread json handed to child pages.
     */
    private static final String PARENT_SPREAD_JSON = "soehrr_parent_spread_json";

    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     * Operators, brackets and comparators of rule and formula expressions, the sheet separator
     * '!', the cell separator ':' and other symbols a template number must not contain.
     */
    private static final Pattern CALCULATOR = Pattern.compile("[+\\-*/%^=<>()!:,;'\"&|\\[\\]{}\\s]");

    private SoeHrrPageUtils() {
    }

    /**
     * The spread json stored on the given (parent) view, or null.
     */
    public static String getSpreadJsonByPView(IFormView view) {
        if (view == null) {
            return null;
        }
        return view.getPageCache().get(PARENT_SPREAD_JSON);
    }

    /**
     * Stores the spread json on the given (parent) view; null removes it.
     */
    public static void setSpreadJsonByPView(IFormView view, String spreadJson) {
        if (view == null) {
            return;
        }
        if (spreadJson == null) {
            view.getPageCache().remove(PARENT_SPREAD_JSON);
        } else {
            view.getPageCache().put(PARENT_SPREAD_JSON, spreadJson);
        }
    }

    public static boolean hasChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }

    /**
     * Tells whether the text holds a calculator or expression symbol, e.g. "T-01" or "T01!".
     */
    public static boolean hasCalculator(String text) {
        return text != null && CALCULATOR.matcher(text).find();
    }
}
