package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.spread.Cell;

/**
 * 报表运行时变量
 * A variable placed in a template cell (row of soehrr_rpttplvar): the classify variable it shows
 * (reportvar, a soehrr_rptclassifyvar row) and its cell, stored as point "row:col".
 */
public class RepRuntimeVar extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private Cell cell;

    private long reportVarId;

    public RepRuntimeVar() {
    }

    /**
     * A new variable classifyVar in the cell's position, on the current edit entry of rptTpl.
     */
    public RepRuntimeVar(Cell cell, DynamicObject rptTpl, DynamicObject classifyVar) {
        initByRptTpl(rptTpl);
        this.cell = new Cell(cell.getRow(), cell.getCol());
        this.reportVarId = classifyVar == null ? 0L : classifyVar.getLong("id");
    }

    @Override
    public String getEntityId() {
        return "soehrr_rpttplvar";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        dyConvertRptTpl(dy);
        this.reportVarId = dy.getLong("reportvar_id");
        this.cell = new Cell();
        String point = dy.getString("point");
        if (point != null && !point.trim().isEmpty()) {
            this.cell.setRowAndCol(point);
        }
    }

    @Override
    public void dtoConvert2Dy(DynamicObject dy) {
        dtoConvertRptTpl(dy);
        dy.set("reportvar", refId(reportVarId));
        dy.set("point", getPoint());
    }

    /**
     * The variable's own cell (a cell of its own, not the sheet's), so moving it moves the variable.
     */
    public Cell getCell() {
        return cell;
    }

    /**
     * "row:col" of the variable's cell.
     */
    public String getPoint() {
        return cell == null ? null : cell.getRow() + ":" + cell.getCol();
    }

    /**
     * Moves the variable to the cell's row and column.
     */
    public void updateRowAndCol(Cell newCell) {
        if (this.cell == null) {
            this.cell = new Cell();
        }
        this.cell.setRowAndCol(newCell.getRow(), newCell.getCol());
    }
}
