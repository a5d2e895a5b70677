package kd.sdk.sihc.soehrr.common.enums;

/**
 * Cell border line styles of the spread control. The style number is what a border's "style"
 * holds in the spread JSON ({color, style}); the type is the style's name.
 */
public enum BorderTypeEnum {

    EMPTY("empty", 0),

    THIN("thin", 1),

    MEDIUM("medium", 2),

    DASHED("dashed", 3),

    DOTTED("dotted", 4),

    THICK("thick", 5),

    DOUBLE("double", 6),

    HAIR("hair", 7),

    MEDIUM_DASHED("mediumDashed", 8),

    DASH_DOT("dashDot", 9),

    MEDIUM_DASH_DOT("mediumDashDot", 10),

    DASH_DOT_DOT("dashDotDot", 11),

    MEDIUM_DASH_DOT_DOT("mediumDashDotDot", 12),

    SLANTED_DASH_DOT("slantedDashDot", 13);

    private final String type;

    private final int styleNo;

    BorderTypeEnum(String type, int styleNo) {
        this.type = type;
        this.styleNo = styleNo;
    }

    public int getStyleNo() {
        return styleNo;
    }

    /**
     * Looks a border up by its name (case ignored) or by its style number written as text, e.g.
     * "thin" or "1". Anything else, null or blank included, gives EMPTY.
     */
    public static BorderTypeEnum getBorderTypeByType(String type) {
        if (type == null) {
            return EMPTY;
        }
        String trimmed = type.trim();
        for (BorderTypeEnum borderType : values()) {
            if (borderType.type.equalsIgnoreCase(trimmed) || String.valueOf(borderType.styleNo).equals(trimmed)) {
                return borderType;
            }
        }
        return EMPTY;
    }
}
