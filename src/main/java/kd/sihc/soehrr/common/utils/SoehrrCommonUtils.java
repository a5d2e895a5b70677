package kd.sihc.soehrr.common.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Small helpers of the reporting application.
 */
public class SoehrrCommonUtils {

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private SoehrrCommonUtils() {
    }

    /**
     * Gregorian rule: divisible by 4 and not by 100, or divisible by 400.
     */
    public static boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * Three random characters out of A-Z and 0-9, e.g. "K7Q".
     */
    public static String genThreeRandom() {
        StringBuilder builder = new StringBuilder(3);
        for (int i = 0; i < 3; i++) {
            builder.append(RANDOM_CHARS.charAt(ThreadLocalRandom.current().nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }
}
