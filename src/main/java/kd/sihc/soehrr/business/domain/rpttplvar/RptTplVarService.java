/*
 * Manages report-template variables, which are placeholders written as #{name} in spreadsheet
 * cells. Variable definitions are read through the inherited helper, which the constructor binds
 * to soehrr_rptclassifyvar. Runtime variables placed on a template are read through
 * repRuntimeVarDao from soehrr_rpttplvar and converted into RepRuntimeVar objects for the report
 * cache. Inserting a variable first runs canInsertVar, then writes the placeholder into the cell,
 * records the variable in the sheet's cache invoker and pushes the new text to the spread control.
 * The row and column insert and delete methods edit the selected data table, refresh it, shift or
 * mark each cached variable, and finally save the sheet cache to the view.
 */
package kd.sihc.soehrr.business.domain.rpttplvar;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.UpdCellsValCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.TipContent;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

public class RptTplVarService extends HRBaseServiceHelper implements QueryInitCache {
    /**
     * Bound to soehrr_rpttplvar, whereas the super calls in this class query
     * soehrr_rptclassifyvar, so the two sources must not be swapped.
     */
    private HRBaseServiceHelper repRuntimeVarDao = new HRBaseServiceHelper("soehrr_rpttplvar");

    /**
     * Returns only enabled definitions of one classify; parseSampleVar passes 0 to load the set it
     * treats as common variables.
     */
    public DynamicObject[] queryByClassify(long classifyId) {
        QFilter classifyFilter = new QFilter("reportclassify", "=", classifyId);
        classifyFilter.and(HrrQfilterUtils.enable());
        return super.loadDynamicObjectArray(classifyFilter.toArray());
    }

    public DynamicObject queryByNumber(String number) {
        return super.loadDynamicObject(HrrQfilterUtils.eqNumber(number));
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        DynamicObject[] runtimeVars = repRuntimeVarDao.loadDynamicObjectArray(qFilters);
        return Arrays.asList(runtimeVars);
    }

    /**
     * Same conversion as getReportCacheData, but an empty query yields a new, modifiable empty
     * list instead of Collections.emptyList().
     */
    public List<RepRuntimeVar> queryDtoByRepConfId(long reportConfId, long currentEntryId) {
        List<DynamicObject> vars = queryByRepConfId(reportConfId, currentEntryId);
        List<RepRuntimeVar> result = Lists.newArrayListWithExpectedSize(vars.size());
        for (DynamicObject var : vars) {
            RepRuntimeVar runtimeVar = new RepRuntimeVar();
            runtimeVar.dyConvert2Dto(var);
            result.add(runtimeVar);
        }
        return result;
    }

    public List<DynamicObject> queryByRepConfIds(List<Long> repentryIds) {
        // Despite the parameter name, the filter is on repentryid, and only id, reportvar, point
        // and reportconfid are selected.
        DynamicObject[] vars = this.repRuntimeVarDao.query("id,reportvar,point,reportconfid", new QFilter[]{
                new QFilter("repentryid", "in", repentryIds)
        });
        return Arrays.asList(vars);
    }

    @Override
    public String getCacheClass() {
        return RepRuntimeVar.class.getName();
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplId) {
        // Matches runtime variables on reportconfid for every template id in the list.
        return repRuntimeVarDao.loadDynamicObjectArray(new QFilter[]{new QFilter("reportconfid", "in", rptTplId)});
    }

    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber) {
    }

    @Override
    public List<RepRuntimeVar> getReportCacheData(long reportConfId, long currentEntryId) {
        List<DynamicObject> runtimeVars = queryByRepConfId(reportConfId, currentEntryId);
        // The empty list returned here is immutable, so callers must not add to it.
        if (HRCollUtil.isEmpty(runtimeVars)) {
            return Collections.emptyList();
        }
        List<RepRuntimeVar> varList = Lists.newArrayListWithExpectedSize(runtimeVars.size());
        for (DynamicObject runtimeVar : runtimeVars) {
            RepRuntimeVar var = new RepRuntimeVar();
            var.dyConvert2Dto(runtimeVar);
            varList.add(var);
        }
        return varList;
    }

    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        return repRuntimeVarDao.loadDynamicObjectArray(new QFilter("repentryid", "in", rptEntryIds).toArray());
    }

    public void changeOfInsertVar(DynamicObject classifyVar, @NotNull SpreadModelParam spreadModelParam) {
        SheetManager sheet = spreadModelParam.getSheetManager();
        // A null classifyVar gives an empty name, so only the placement check below runs and no
        // cell is changed.
        String varName = classifyVar == null ? "" : "#{" + classifyVar.getString("name") + "}";
        IFormView view = spreadModelParam.getView();
        IFormView rptTplview = spreadModelParam.getView().getParentView();
        SpreadSelector spreadSelector = spreadModelParam.getSelector();
        // The placement check runs through the shared singleton rather than this instance.
        TipContent content = RptTplVarService.getInstance().canInsertVar(spreadModelParam);
        if (!content.isSuccess()) {
            spreadModelParam.getView().showTipNotification(content.getTip());
            return;
        }
        // 判空
        if (HRStringUtils.isNotEmpty(varName)) {
            Map<SpreadSelector, Object> cellParam = Maps.newHashMapWithExpectedSize(1);
            // 获取选中单元格
            Cell cell = sheet.getCell(spreadSelector.getStartRow(), spreadSelector.getStartCol());
            if (Objects.isNull(cell)) {
                cell = new Cell();
                cell.setRowAndCol(spreadSelector.getStartRow(), spreadSelector.getStartCol());
            }
            // 判断该单元格是否存在变量
            boolean hasVar = RepCacheService.ins().cellHasRuntimeVar(sheet, cell);
            // 存在变量，提示需要删除原变量重新插入
            if (hasVar) {
                rptTplview.showTipNotification(ResManager.loadKDString("一个单元格只允许插入一个变量。", "ReportConfFormHelper_0", "sihc-soehrr-business", new Object[0]));
                // The tip was set on the parent template view, so that view is passed to
                // sendFormAction for the tip to be shown.
                view.sendFormAction(rptTplview);
                return;
            }
            // 创建RepRuntimeVar
            RepRuntimeVar reportVar = new RepRuntimeVar(cell, rptTplview.getModel().getDataEntity(true), classifyVar);
            Object cellValue = cell.getValue();
            // 单元格内值
            varName = (HRObjectUtils.isEmpty(cellValue) ? "" : cellValue) + varName;
            cell.setValue(varName);
            // 更新缓存
            sheet.getInvoker().setCacheDto(reportVar);
            sheet.setSheetCache(view.getPageCache());
            // 插入到控件
            cellParam.put(spreadSelector, varName);
            UpdCellsValCommand command = new UpdCellsValCommand(cellParam);
            command.invokeMethod(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey());
        }
    }

    /**
     * Returns an error only when a dynamic summary area exists and the selection lies inside it
     * away from its first column. For example, with the area starting at column 2, a selection
     * inside the area at column 4 is rejected, while one at column 2 passes.
     */
    public TipContent canInsertVar(SpreadModelParam spreadModelParam) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        List<AreaSettingDto> dynamicSummaryAreas = RepCacheService.ins().getExistAreaByType(sheetManager.getInvoker(), AreaSettingEnum.DYNAMIC_SUMMARY);
        SpreadSelector tarSelector = spreadModelParam.getSelector();
        if (HRCollUtil.isNotEmpty(dynamicSummaryAreas)) {
            // Only the first dynamic summary area is checked.
            AreaSettingDto dyArea = dynamicSummaryAreas.get(0);
            SpreadSelector dySelector = dyArea.convert2Selector();
            // 选择区在动态罗列区内，但不在首列
            if (tarSelector.checkIsInArea(dySelector) && tarSelector.getStartCol() != dySelector.getStartCol()) {
                return TipContent.error(ResManager.loadKDString("罗列汇总时，只有动态罗列区中首列允许插入变量。", "RptTplVarService_0", "sihc-soehrr-business", new Object[0]));
            }
        }
        return TipContent.success();
    }

    /**
     * Strips each variable's placeholder text from its cell as currently held by the sheet
     * manager, not from the cell stored on the variable.
     */
    public void clearAllVarsForSpread(List<RepRuntimeVar> vars, SpreadModelParam spreadParam) {
        Map<SpreadSelector, Object> param = Maps.newHashMapWithExpectedSize(vars.size());
        for (RepRuntimeVar var : vars) {
            Cell cell = var.getCell();
            SheetManager sheetManager = spreadParam.getSheetManager();
            Cell sheetManagerCell = sheetManager.getCell(cell.getRow(), cell.getCol());
            // A variable whose cell no longer exists in the sheet manager yields null and is
            // skipped.
            Object cellValue = sheetManagerCell == null ? null : sheetManagerCell.getValue();
            // 单元格值判空，且有"}"
            if (cellValue instanceof String && HRStringUtils.isNotEmpty((String) cellValue)) {
                String strValue = (String) cellValue;
                // Removes everything from the first "#{" to the last "}": "Total #{dept} units"
                // becomes "Total  units". Text with no "}" after its "#{" is left unchanged.
                if (strValue.contains("#{") && strValue.lastIndexOf("}") > strValue.indexOf("#{")) {
                    strValue = strValue.substring(0, strValue.indexOf("#{")) + strValue.substring(strValue.lastIndexOf("}") + 1);
                    param.put(sheetManagerCell.toSelector(), strValue);
                    new UpdCellsValCommand(param).invokeMethod(spreadParam);
                }
            }
        }
    }

    /**
     * selectIndexList must be ascending and hold original row indexes; both the delete loop and
     * the variable loop subtract the count of earlier deletions from each index.
     */
    public void updateVarDeleteRow(SpreadModelParam spreadModelParam, List<Integer> selectIndexList) {
        // 发现某些变量受删除行影响，需要改行
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        // 删除原行
        int count = 0;
        for (Integer index : selectIndexList) {
            // 因为动态更改控件数据，坐标需要正常化
            index -= count;
            if (index < 0) index = 0;
            selectDataTable.deleteRow(index);
            count++;
        }
        // 刷新控件
        selectDataTable.refreshTable();
        // 变量行数减1
        for (RepRuntimeVar var : allVars) {
            // Variables already marked DELETE keep their stale coordinates and are not shifted.
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();
            int delCount = 0;
            for (Integer index : selectIndexList) {
                index -= delCount;
                // 变量所在行在删除行列表内，则直接删除变量，跳到下一个变量
                if (row == index) {
                    var.setOperate(OperateEnum.DELETE);
                    break;
                }
                // 大于列表内的每一行，都需要移动
                if (row > index) {
                    // A moved variable is marked ADD, which replaces whatever operate value it
                    // had.
                    var.setOperate(OperateEnum.ADD);
                    // 修改cell的行数
                    row = row - 1;
                    varCell.setRowAndCol(row, col);
                    var.updateRowAndCol(varCell);
                }
                delCount++;
            }
        }
        // Saves the changed variables to the view's sheet cache; without this the new rows and
        // operates are lost.
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * Each selected index gets count new rows, at index through index + count - 1, before the
     * variables are shifted.
     */
    public void updateVarInsertRow(SpreadModelParam spreadModelParam, List<Integer> selectIndexList, int count) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        // 执行插入
        for (Integer index : selectIndexList) {
            for (int i = 0; i < count; i++) {
                selectDataTable.insertRow(index + i);
            }
        }
        // 刷新样表
        selectDataTable.refreshTable();
        // 改变遍历变量行数
        for (RepRuntimeVar var : allVars) {
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();
            for (Integer index : selectIndexList) {
                for (int i = 0; i < count; i++) {
                    // Row keeps growing as it passes each key: a variable at row 5 with index 3
                    // and count 2 moves to 6 against key 3, then to 7 against key 4, a shift of
                    // exactly count.
                    int key = index + i;
                    // 大于等于列表内的每一行，都需要移动
                    if (row >= key) {
                        var.setOperate(OperateEnum.ADD);
                        // 修改cell的行数
                        row = row + 1;
                        varCell.setRowAndCol(row, col);
                        var.updateRowAndCol(varCell);
                    }
                }

            }
        }
        // 更新缓存
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * Column counterpart of updateVarInsertRow, with the same index and count handling.
     */
    public void updateVarInsertCol(SpreadModelParam spreadModelParam, List<Integer> selectIndexList, int count) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        for (Integer index : selectIndexList) {
            for (int i = 0; i < count; i++) {
                selectDataTable.insertCol(index + i);
            }
        }
        selectDataTable.refreshTable();
        for (RepRuntimeVar var : allVars) {
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();
            for (Integer index : selectIndexList) {
                for (int i = 0; i < count; i++) {
                    int key = index + i;
                    // A variable at column 4 with index 4 and count 1 moves to column 5, because
                    // equality also shifts.
                    if (col >= key) {
                        col = col + 1;
                        varCell.setRowAndCol(row, col);
                        var.updateRowAndCol(varCell);
                        var.setOperate(OperateEnum.ADD);
                    }
                }
            }
        }
        // 更新缓存
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * Column counterpart of updateVarDeleteRow; selectIndexList must likewise be ascending
     * original column indexes.
     */
    public void updateVarDeleteCol(SpreadModelParam spreadModelParam, List<Integer> selectIndexList) {
        // 发现某些变量受删除列影响，需要改列
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        // 删除原列
        int count = 0;
        for (Integer index : selectIndexList) {
            // 因为动态更改控件数据，坐标需要正常化
            index -= count;
            if (index < 0) index = 0;
            selectDataTable.deleteCol(index);
            count++;
        }
        // 刷新控件
        selectDataTable.refreshTable();
        // 变量列数减1
        for (RepRuntimeVar var : allVars) {
            if (var.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = var.getCell();
            int row = varCell.getRow();
            int col = varCell.getCol();
            int delCount = 0;
            for (Integer index : selectIndexList) {
                index -= delCount;
                // 变量所在列在删除列列表内，则直接删除变量，跳到下一个变量
                if (col == index) {
                    var.setOperate(OperateEnum.DELETE);
                    break;
                }
                // 大于列表内的每一列，都需要移动
                if (col > index) {
                    // 修改cell的列数
                    col = col - 1;
                    varCell.setRowAndCol(row, col);
                    var.updateRowAndCol(varCell);
                    var.setOperate(OperateEnum.ADD);
                }
                delCount++;
            }
        }
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    public boolean isMatchVar(String val) {
        // Lazy pattern: "a#{x}b" matches anywhere in the string, while "#{}" does not, because at
        // least one character must sit between the braces.
        String regex = "#\\{.+?\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(val);
        return matcher.find();
    }

    /**
     * Builds runtime variables from sample cells whose whole value is a known placeholder. The
     * lookup table holds the common variables (classify 0) plus those of the template's classify.
     */
    public List<RepRuntimeVar> parseSampleVar(SheetManager sheetManager, DynamicObject rptTpl) {
        DynamicObject reportClassify = rptTpl.getDynamicObject("reportclassify");
        DynamicObject[] classifyVars = RptTplVarService.getInstance().queryByClassify((Long) reportClassify.getPkValue());
        DynamicObject[] commonVars = RptTplVarService.getInstance().queryByClassify(0L);
        List<DynamicObject> vars = Lists.newArrayList(commonVars);
        vars.addAll(Arrays.asList(classifyVars));
        // Keys are "#{name}". The merge keeps the later entry, and classify variables are added
        // after common ones, so a classify variable overrides a common one with the same name.
        Map<String, DynamicObject> varMap = vars.stream().collect(Collectors.toMap(var -> "#{" + var.getString("name") + "}", var -> var, (k, v) -> v));
        DataTableManager selectDataTable = sheetManager.getSelectDataTable();
        List<List<Cell>> table = selectDataTable.getTable();
        List<RepRuntimeVar> result = Lists.newArrayListWithExpectedSize(10);
        for (List<Cell> row : table) {
            for (Cell cell : row) {
                if (cell == null) {
                    continue;
                }
                Object cellValue = cell.getValue();
                if (Objects.isNull(cellValue)) {
                    continue;
                }
                boolean matchVar = isMatchVar(String.valueOf(cellValue));
                if (matchVar) {
                    String varStr = String.valueOf(cellValue);
                    // Lookup is on the entire cell text, so "Total #{dept}" passes isMatchVar but
                    // finds no entry and is skipped.
                    DynamicObject classifyVar = varMap.get(varStr);
                    if (HRObjectUtils.isEmpty(classifyVar)) {
                        continue;
                    }
                    RepRuntimeVar reportVar = new RepRuntimeVar(cell, rptTpl, classifyVar);
                    result.add(reportVar);
                }
            }
        }
        return result;
    }

    /**
     * Holder class: INSTANCE is created when getInstance is first called, and later calls return
     * that same object.
     */
    private static class Instance {
        private static final RptTplVarService INSTANCE = new RptTplVarService();
    }

    public RptTplVarService() {
        // Points the inherited helper methods at the variable-definition entity; runtime variables
        // go through repRuntimeVarDao.
        super("soehrr_rptclassifyvar");
    }

    public static RptTplVarService getInstance() {
        return RptTplVarService.Instance.INSTANCE;
    }
}
