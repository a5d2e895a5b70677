package kd.sdk.sihc.soehrr.common.report.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * 校验规则
 * A check rule of one cell (row of soehrr_rpttplverrule). expression is the rule in cell form,
 * e.g. "T01!3:5=T01!4:5+T02!4:5", comparator one of = <> > >= < <=, tarvalue its right side as
 * shown (A1 form), checklevel "1" for a warning and "0" for an error. point is the area the rule
 * was set on ("startRow:startCol:rowCount:colCount"): a rule set on an area becomes one rule per
 * cell, all with the same point. cell is the rule's own cell (the left side of expression).
 */
public class RepValidatorDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    /** Level of a rule whose level is not given: an error. */
    private static final String DEFAULT_CHECK_LEVEL = "0";

    private static final Pattern ROW_COL = Pattern.compile("(\\d+):(\\d+)(?::(\\d+):(\\d+))?");

    private static final Pattern A1 = Pattern.compile("\\$?([A-Za-z]+)\\$?(\\d+)(?::\\$?([A-Za-z]+)\\$?(\\d+))?");

    private String number;

    private String expression;

    private String comparator;

    private String checklevel;

    private String point;

    private String tarvalue;

    private Date createtime;

    private Cell cell;

    private String rptTplName;

    private Map<String, Object> numberMapNames;

    public RepValidatorDto() {
    }

    /**
     * A new rule of the cell selector (its top-left cell), on the current edit entry of rptTpl,
     * from a rule row of the rule page (point, comparator, tarvalue, checklevel). Its point is the
     * area of the row's point; expression starts as point + comparator + tarvalue and is meant to
     * be replaced by the rule of the one cell.
     */
    public RepValidatorDto(SpreadSelector selector, DynamicObject rptTpl, DynamicObject verRule) {
        initByRptTpl(rptTpl);
        this.rptTplName = rptTpl == null ? null : readString(rptTpl, "name");
        this.cell = new Cell(selector.getStartRow(), selector.getStartCol());
        String rulePoint = readString(verRule, "point");
        this.comparator = readString(verRule, "comparator");
        this.tarvalue = readString(verRule, "tarvalue");
        this.expression = nvl(rulePoint) + nvl(comparator) + nvl(tarvalue);
        this.point = toAreaPoint(rulePoint);
        if (this.point == null) {
            this.point = selector.getAreaPointStr();
        }
        this.checklevel = levelOf(readString(verRule, "checklevel"));
        this.createtime = new Date();
    }

    @Override
    public String getEntityId() {
        return "soehrr_rpttplverrule";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        dyConvertRptTpl(dy);
        DynamicObject rptTpl = dy.getDynamicObject("reportconfid");
        this.rptTplName = rptTpl == null ? null : readString(rptTpl, "name");
        this.number = dy.getString("number");
        this.expression = dy.getString("expression");
        this.comparator = dy.getString("comparator");
        this.checklevel = levelOf(dy.getString("checklevel"));
        this.point = dy.getString("point");
        this.tarvalue = dy.getString("tarvalue");
        this.createtime = dy.getDate("createtime");
        this.cell = cellOfExpression();
    }

    @Override
    public void dtoConvert2Dy(DynamicObject dy) {
        dtoConvertRptTpl(dy);
        dy.set("number", number);
        dy.set("expression", expression);
        dy.set("comparator", comparator);
        dy.set("checklevel", checklevel);
        dy.set("point", point);
        dy.set("tarvalue", tarvalue);
        dy.set("createtime", createtime);
    }

    public Cell getCell() {
        return cell;
    }

    public String getChecklevel() {
        return checklevel;
    }

    public String getComparator() {
        return comparator;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Template number to template name of the templates the expression refers to.
     */
    public Map<String, Object> getNumberMapNames() {
        return numberMapNames;
    }

    public void setNumberMapNames(Map<String, String> numberMapNames) {
        this.numberMapNames = numberMapNames == null ? null : new HashMap<String, Object>(numberMapNames);
    }

    public String getPoint() {
        return point;
    }

    public String getRptTplName() {
        return rptTplName;
    }

    public String getTarvalue() {
        return tarvalue;
    }

    public void setTarvalue(String tarvalue) {
        this.tarvalue = tarvalue;
    }

    public Date getCreatetime() {
        return createtime;
    }

    /**
     * The cell of the expression's left side ("T01!3:5=..." gives 3:5); without one, the first
     * cell of point.
     */
    private Cell cellOfExpression() {
        if (expression != null) {
            String left = expression;
            if (comparator != null && !comparator.isEmpty() && left.contains(comparator)) {
                left = left.substring(0, left.indexOf(comparator));
            }
            Cell leftCell = cellOf(left.substring(left.indexOf('!') + 1).trim());
            if (leftCell != null) {
                return leftCell;
            }
        }
        return point == null ? null : cellOf(point.trim());
    }

    private static Cell cellOf(String rowCol) {
        Matcher matcher = ROW_COL.matcher(rowCol);
        if (!matcher.matches()) {
            return null;
        }
        return new Cell(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
    }

    /**
     * The area of a rule page point "[number!]cells": cells as "row:col", an area point
     * "row:col:rowCount:colCount" or A1 ("B4", "B4:C6"). Null when it is none of these.
     */
    private static String toAreaPoint(String rulePoint) {
        if (rulePoint == null) {
            return null;
        }
        String cells = rulePoint.substring(rulePoint.lastIndexOf('!') + 1).trim();
        Matcher matcher = ROW_COL.matcher(cells);
        if (matcher.matches()) {
            return matcher.group(3) == null ? cells + ":1:1" : cells;
        }
        matcher = A1.matcher(cells);
        if (!matcher.matches()) {
            return null;
        }
        int row1 = Integer.parseInt(matcher.group(2)) - 1;
        int col1 = a1Col(matcher.group(1));
        if (matcher.group(3) == null) {
            return row1 + ":" + col1 + ":1:1";
        }
        int row2 = Integer.parseInt(matcher.group(4)) - 1;
        int col2 = a1Col(matcher.group(3));
        return Math.min(row1, row2) + ":" + Math.min(col1, col2) + ":" + (Math.abs(row2 - row1) + 1) + ":"
                + (Math.abs(col2 - col1) + 1);
    }

    /**
     * "A" is column 0, "Z" 25, "AA" 26.
     */
    private static int a1Col(String letters) {
        int col = 0;
        for (char ch : letters.toUpperCase().toCharArray()) {
            col = col * 26 + (ch - 'A' + 1);
        }
        return col - 1;
    }

    private static String levelOf(String level) {
        return level == null || level.trim().isEmpty() ? DEFAULT_CHECK_LEVEL : level.trim();
    }

    private static String nvl(String text) {
        return text == null ? "" : text;
    }
}
