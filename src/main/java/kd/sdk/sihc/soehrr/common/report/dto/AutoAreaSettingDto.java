/*
 * Maps one auto-fetch area row to this DTO and back: dyConvert2Dto reads the parent's area fields,
 * then three reference ids and two comma-joined rank lists, and dtoConvert2Dy writes the same
 * fields in the same shape. Both rank lists go through parseRanks, which builds each rank type
 * from its constructor reference, and through joinRanks, so a list such as 3, 4, null, 6 is stored
 * as "3,4,,6" and read back with its null in place.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.Rank;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;

/**
 * 自动取数区域设置
 * An auto-fetch area (row of soehrr_rpttplarea_auto, areatype SYS_AUTO_NUM): the analysis object
 * it fetches from, the query fields used as fill organisation and data period, and per row /
 * column of the area the dimension it shows (position i stands for startRow + i / startCol + i;
 * null = nothing). rowdims and colindexs keep the ranks comma-joined, an empty part for null.
 */
public class AutoAreaSettingDto extends AreaSettingDto {

    private static final long serialVersionUID = 1L;

    /**
     * Each of the three ids is 0 when there is no reference; dtoConvert2Dy turns 0 into null
     * through refId.
     */
    private long analyseObjectId;

    private long fillOrgId;

    private long datePeriod;

    private List<RowDim> rowDims;

    private List<ColIndex> colIndexList;

    public AutoAreaSettingDto() {
    }

    @Override
    public String getEntityId() {
        return "soehrr_rpttplarea_auto";
    }

    @Override
    public AreaSettingEnum getAreaSetting() {
        return AreaSettingEnum.SYS_AUTO_NUM;
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        // Reads use the "_id" columns for the raw ids, while dtoConvert2Dy sets the reference
        // properties by id.
        this.analyseObjectId = dy.getLong("analyseobject_id");
        this.fillOrgId = dy.getLong("fillorg_id");
        this.datePeriod = dy.getLong("dateperiod_id");
        // RowDim::new and ColIndex::new each build a rank from its int value.
        this.rowDims = parseRanks(dy.getString("rowdims"), RowDim::new);
        this.colIndexList = parseRanks(dy.getString("colindexs"), ColIndex::new);
    }

    @Override
    public void dtoConvert2Dy(DynamicObject dy) {
        super.dtoConvert2Dy(dy);
        dy.set("analyseobject", refId(analyseObjectId));
        dy.set("fillorg", refId(fillOrgId));
        dy.set("dateperiod", refId(datePeriod));
        dy.set("rowdims", joinRanks(rowDims));
        dy.set("colindexs", joinRanks(colIndexList));
    }

    public long getAnalyseObjectId() {
        return analyseObjectId;
    }

    public long getFillOrgId() {
        return fillOrgId;
    }

    public void setFillOrgId(long fillOrgId) {
        this.fillOrgId = fillOrgId;
    }

    public long getDatePeriod() {
        return datePeriod;
    }

    public void setDatePeriod(long datePeriod) {
        this.datePeriod = datePeriod;
    }

    public List<RowDim> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<RowDim> rowDims) {
        this.rowDims = rowDims;
    }

    public List<ColIndex> getColIndexList() {
        return colIndexList;
    }

    public void setColIndexList(List<ColIndex> colIndexList) {
        this.colIndexList = colIndexList;
    }

    /**
     * "3,4,,6" for ranks 3, 4, null, 6; null for no list.
     */
    private static String joinRanks(List<? extends Rank> ranks) {
        // A null list is written as null, while an empty list is written as "", which parseRanks
        // reads back as an empty list.
        if (ranks == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < ranks.size(); index++) {
            // A comma goes before every element but the first, so a null rank leaves an empty
            // part: [3, null] gives "3,".
            if (index > 0) {
                text.append(',');
            }
            Rank rank = ranks.get(index);
            if (rank != null) {
                text.append(rank.getRank());
            }
        }
        return text.toString();
    }

    private static <T extends Rank> List<T> parseRanks(String text, IntFunction<T> rankOf) {
        if (text == null) {
            return null;
        }
        List<T> ranks = new ArrayList<>();
        // An empty text gives an empty list rather than a list holding one null.
        if (text.isEmpty()) {
            return ranks;
        }
        // The limit -1 keeps trailing empty parts, so "3," gives [3, null] and not [3]; a
        // non-numeric part throws NumberFormatException.
        for (String part : text.split(",", -1)) {
            // A part holding only spaces becomes null; other parts are trimmed before parsing, so
            // " 5" gives rank 5.
            ranks.add(part.trim().isEmpty() ? null : rankOf.apply(Integer.parseInt(part.trim())));
        }
        return ranks;
    }
}
