package kd.sdk.sihc.soehrr.common.filltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * 填报校验样式记录
 * A cell of a fill task that a failed check rule highlights (row of soehrr_filltaskcheckstyle):
 * sheet name, row and column, the rule and its level ("1" warning, "0" error) and the cell's own
 * border before the highlight, four comma-joined entries top, right, bottom, left in bordercolor
 * and borderstyle, so the border can be drawn back once the rule passes.
 */
public class BorderStyleRecordDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private long fillTaskId;

    private String sheetName;

    private int row;

    private int col;

    private String borderColor;

    private String borderStyle;

    private int level;

    private long rptVerRuleId;

    public BorderStyleRecordDto() {
    }

    @Override
    public String getEntityId() {
        return "soehrr_filltaskcheckstyle";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        setId(dy.getLong("id"));
        setOperate(OperateEnum.QUERY);
        this.fillTaskId = dy.getLong("filltaskid");
        this.sheetName = dy.getString("sheetname");
        this.row = dy.getInt("row");
        this.col = dy.getInt("col");
        // A cell without a style has no recorded border: "" as the host gives for an empty text.
        this.borderColor = textOf(dy.getString("bordercolor"));
        this.borderStyle = textOf(dy.getString("borderstyle"));
        this.level = dy.getInt("level");
        this.rptVerRuleId = dy.getLong("rptverruleid");
    }

    @Override
    public void dtoConvert2Dy(DynamicObject dy) {
        dy.set("filltaskid", fillTaskId);
        dy.set("sheetname", sheetName);
        dy.set("row", row);
        dy.set("col", col);
        dy.set("bordercolor", borderColor);
        dy.set("borderstyle", borderStyle);
        dy.set("level", String.valueOf(level));
        dy.set("rptverruleid", rptVerRuleId);
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getBorderStyle() {
        return borderStyle;
    }

    public int getLevel() {
        return level;
    }

    public long getRptVerRuleId() {
        return rptVerRuleId;
    }

    private static String textOf(String text) {
        return text == null ? "" : text;
    }
}
