package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * 单元格样式
 * The borders of a cell, four entries each in the order top, right, bottom, left: the border
 * types (as BorderTypeEnum names them) and the border colours.
 */
public class CellStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] borderStyles;

    private String[] borderColors;

    public String[] getBorderStyles() {
        return borderStyles;
    }

    public void setBorderStyles(String[] borderStyles) {
        this.borderStyles = borderStyles;
    }

    public String[] getBorderColors() {
        return borderColors;
    }

    public void setBorderColors(String[] borderColors) {
        this.borderColors = borderColors;
    }
}
