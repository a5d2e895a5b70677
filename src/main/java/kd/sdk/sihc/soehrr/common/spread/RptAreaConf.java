package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;

/**
 * 区域配置
 * How an area is drawn on the spread: its background colour and name (area types), and the
 * border used to highlight cells. Three kinds exist:
 * - an area type (new RptAreaConf(AreaSettingEnum)): background and highlight border in the
 *   colour of the type;
 * - a check level (getCheckBo(level)): a highlight border in the colour of the level;
 * - reload(si) and the CLEAR area: each cell is drawn back with its own recorded border
 *   (Cell.getCellStyle(); a cell without one loses its border).
 * si is the 0-based index of the sheet to draw on; -1 means the active sheet.
 */
public class RptAreaConf implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Line style number of the spread control for a highlight border: medium. */
    private static final int HIGHLIGHT_BORDER_STYLE = 2;

    /** Border colour of check level 1. */
    private static final String CHECK_LEVEL_1_COLOR = "#FF8C00";

    /** Border colour of every other check level. */
    private static final String CHECK_OTHER_LEVEL_COLOR = "#FF0000";

    private AreaSettingEnum areaSetting;

    private String bakColor;

    private LocaleValueHolder name;

    private String borderColor;

    private int borderStyle = HIGHLIGHT_BORDER_STYLE;

    private boolean reload;

    private int si = -1;

    private RptAreaConf() {
    }

    public RptAreaConf(AreaSettingEnum areaSetting) {
        this.areaSetting = areaSetting;
        this.bakColor = areaSetting.getColor();
        this.borderColor = areaSetting.getColor();
        this.name = new LocaleValueHolder(areaSetting.getName().loadKDString());
        this.reload = areaSetting == AreaSettingEnum.CLEAR;
    }

    /**
     * The highlight of a failed check of the given level.
     */
    public static RptAreaConf getCheckBo(int level) {
        RptAreaConf conf = new RptAreaConf();
        conf.borderColor = level == 1 ? CHECK_LEVEL_1_COLOR : CHECK_OTHER_LEVEL_COLOR;
        return conf;
    }

    /**
     * Draws cells of sheet si back with their own recorded borders.
     */
    public static RptAreaConf reload(int si) {
        RptAreaConf conf = new RptAreaConf();
        conf.reload = true;
        conf.si = si;
        return conf;
    }

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public String getBakColor() {
        return bakColor;
    }

    public LocaleValueHolder getName() {
        return name;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getBorderStyle() {
        return borderStyle;
    }

    public boolean isReload() {
        return reload;
    }

    public int getSi() {
        return si;
    }

    public void setSi(int si) {
        this.si = si;
    }

    @Override
    public String toString() {
        return "RptAreaConf{areaSetting=" + areaSetting + ", bakColor=" + bakColor + ", borderColor=" + borderColor
                + ", reload=" + reload + ", si=" + si + "}";
    }
}
