/*
 * Static helpers behind the set-formula form: they fill the target-report combo, add or show
 * report sheets in the spread, and apply formulas to cells. Formulas travel as a gzip-compressed
 * JSON array of objects whose r and c give the row and column and whose f holds the formula text.
 * When a formula is saved, the edited cell held in the form's cell parameter is merged into that
 * array. The sheets of every other report it references are added to the spread JSON, the result
 * is pushed to the client, and the sheet cache is refreshed. The stored spread JSON and the cell
 * parameter are then cleared.
 */
package kd.sihc.soehrr.business.domain.spantable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.SetFormalCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 设置公式界面的帮助类
 */
public final class FormulaFormHelper {

    private static final Log LOG = LogFactory.getLog(FormulaFormHelper.class);

    /**
     * Not instantiable; every member is static.
     */
    private FormulaFormHelper() {

    }

    /**
     * 初始化下拉列表
     */
    public static void initDropDownList(long nowReportId, String srcSheetNumber, IFormView view) {
        // The report classify id must be passed as the reportclassify custom parameter; only
        // enabled templates of that classify are listed.
        Long reportClassifyId = (Long) view.getFormShowParameter().getCustomParam("reportclassify");
        DynamicObject[] rptTpls = RptTplService.getInstance().queryEnableByClassify(reportClassifyId);
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(10);
        //当前表放到列表的第一项
        ComboItem nowItem = new ComboItem();
        // The current report's item uses the bare sheet number as its value, with no ':id' suffix,
        // so getSpanSheetId returns 0 for it unless that number itself holds a colon; this value
        // is also the one preselected below.
        nowItem.setValue(srcSheetNumber);
        nowItem.setId(String.valueOf(nowReportId));
        nowItem.setCaption(new LocaleString(ResManager.loadKDString("当前表", "SetFormulaPlugin_1", "sihc-soehrr-formplugin", new Object[0])));
        String defaultValue = nowItem.getValue();
        comboItems.add(nowItem);
        for (DynamicObject rptTpl : rptTpls) {
            //逐条将DynamicObject转换为ComboItem
            long reportId = (long) rptTpl.getPkValue();
            // The current report is skipped because it is already the first item, so it never
            // appears twice.
            if (reportId == nowReportId) {
                continue;
            }
            //排除明细表
            String rptTplType = rptTpl.getString("rpttype");
            if (HRStringUtils.equals(rptTplType, RptTypeEnum.DETAIL.getType())) {
                continue;
            }
            ComboItem item = new ComboItem();
            // Other reports encode number and id as 'number:id', for example 'RPT02:1001', which
            // getSpanSheetNumber and getSpanSheetId later split at the last colon.
            item.setValue(rptTpl.getString("number") + ":" + reportId);
            OrmLocaleValue name = (OrmLocaleValue) rptTpl.getLocaleString("name");
            String localeValue = name.getLocaleValue();
            item.setCaption(new LocaleString(localeValue));
            item.setId(String.valueOf(reportId));
            comboItems.add(item);
        }
        // 向ComboEdit控件输出值
        ComboEdit comboEdit = view.getControl("tarreport");
        comboEdit.setComboItems(comboItems);
        // Setting the value after the items are installed selects the current-report entry by
        // default.
        view.getModel().setValue("tarreport", defaultValue);
    }

    /**
     * 根据外部表编码，新增一张sheet
     */
    public static void addSheetByTableNo(String tableName, SpreadModelParam spreadParam, IFormView view) {
        // The formula form's parent holds the spread JSON being edited; both branches write the
        // new JSON back to the parent and send the same JSON to the client control, so the two
        // stay in step.
        IFormView formulaView = spreadParam.getView();
        String curNumber = (String) formulaView.getFormShowParameter().getCustomParam("number");
        String srcSpreadJson = SoeHrrPageUtils.getSpreadJsonByPView(formulaView.getParentView());
        // Choosing the current report only re-displays its own sheet instead of copying it in
        // again.
        if (HRStringUtils.equals(tableName, curNumber)) {
            String newSrcSpread = SpreadJsonHelper.displaySelSheet(srcSpreadJson, tableName);
            SoeHrrPageUtils.setSpreadJsonByPView(formulaView.getParentView(), newSrcSpread);
            // The custom parameters must be set before cacheFormShowParameter, or they would not
            // be kept for later requests.
            view.getFormShowParameter().setCustomParam("newSheetName", tableName);
            view.getFormShowParameter().setCustomParam("firstChoice", "1");
            view.cacheFormShowParameter();
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), newSrcSpread);
        } else {
            //根据外部表编码找到当前版本
            DynamicObject rptTpl = RptTplService.getInstance().loadEnableByNumber(tableName);
            DynamicObject newVersionEntry = RptTplService.getInstance().getCurrentEntry(rptTpl);
            String tarCurrentJson = newVersionEntry.getString("json_tag");
            // A version without stored spread JSON leaves the spread, the parameters and the
            // client untouched.
            if (HRStringUtils.isEmpty(tarCurrentJson)) {
                return;
            }
            String newSheetName = rptTpl.getString("number");
            String newSrcSpread = SpreadJsonHelper.addTarSheetToSrcSheets(tarCurrentJson, srcSpreadJson, newSheetName);
            SoeHrrPageUtils.setSpreadJsonByPView(formulaView.getParentView(), newSrcSpread);
            view.getFormShowParameter().setCustomParam("firstChoice", "1");
            view.getFormShowParameter().setCustomParam("newSheetName", newSheetName);
            view.cacheFormShowParameter();
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), newSrcSpread);
        }
    }

    /**
     * 根据下拉列表名称获取sheet的名称
     */
    public static String getSpanSheetNumber(String dropDownName) {
        // Empty input and '0' map to the default sheet name Sheet1.
        if (HRStringUtils.isEmpty(dropDownName) || HRStringUtils.equals(dropDownName, "0")) {
            return "Sheet1";
        }
        // Only a colon after the first character counts; the text from the last colon on is
        // dropped, so 'RPT02:1001' gives 'RPT02', and a value without such a colon is returned
        // unchanged.
        if (dropDownName.indexOf(":") > 0) {
            //去除名称中的id
            dropDownName = dropDownName.substring(0, dropDownName.lastIndexOf(":"));
        }
        return dropDownName;
    }

    /**
     * 从下拉列表名称中获取sheet的id
     */
    public static long getSpanSheetId(String dropDownName) {
        // Mirrors getSpanSheetNumber: empty input, '0' and values without a colon past the first
        // character all give 0.
        if (HRStringUtils.isEmpty(dropDownName) || HRStringUtils.equals(dropDownName, "0")) {
            return 0L;
        }
        if (dropDownName.indexOf(":") > 0) {
            // 'RPT02:1001' gives 1001; a non-numeric suffix makes Long.parseLong throw
            // NumberFormatException.
            return Long.parseLong(dropDownName.substring(dropDownName.lastIndexOf(":") + 1));
        }
        return 0L;
    }

    /**
     * 解析公式表头，获取其他的对象表
     */
    public static String parseFormulaAddRptSheet(List<JSONObject> formulas, String spreadJson, SpreadModelParam param) {

        // Collects the numbers of other reports that the formulas reference; the set keeps each
        // number once, however often it is referenced.
        Set<String> tableNumbers = Sets.newHashSetWithExpectedSize(16);
        // References to the form's own report number are excluded because that sheet is already in
        // the spread.
        String rptTplNumber = (String) param.getView().getModel().getValue("number");
        if (CollectionUtils.isNotEmpty(formulas)) {

            formulas.forEach(jsonObject -> {
                //获取f值
                String formula = jsonObject.getString("f");
                // Each formula loses its single quotes, is cut to the text between its first '('
                // and last ')', and is split on commas; an argument containing '!' names a report
                // before the '!'. For example SUM('RPT03'!A1,B2) becomes RPT03!A1,B2, whose first
                // part adds RPT03 while B2 adds nothing.
                formula = formula.replace("'", "");
                //截取第一个“(”和最后一个“)”之间的内容
                if (formula.contains("(") && formula.contains(")")) {
                    formula = formula.substring(formula.indexOf("(") + 1, formula.lastIndexOf(")"));
                }
                //将公式根据逗号分割，查看是否有公式伴随对象标识，如果有标识，则记录该表编码
                String[] formulaSplit = formula.split(",");
                for (String formulaCase : formulaSplit) {
                    if (formulaCase.contains("!")) {
                        String[] datas = formulaCase.split("!");
                        String parseRtpTplNumber = datas[0];
                        if (!HRStringUtils.equals(parseRtpTplNumber, rptTplNumber) && !HRStringUtils.isEmpty(parseRtpTplNumber)) {
                            tableNumbers.add(parseRtpTplNumber);
                        }
                    }
                }
            });
        }
        LOG.info("FormulaFormHelper.parseFormulaAddRptSheet add tableNumbers = {}", tableNumbers);
        // Sheets are fetched for the collected numbers, even when the set is empty, and merged
        // into the given spread JSON; the merged, compressed JSON is returned.
        Map<String, String> addSpreadJsonMap = RptTplService.getInstance().fetchSpreadJsonByNumbers(tableNumbers);
        String newCompressSpreadJson = SpreadJsonHelper.addRptsToSrcSpread(addSpreadJsonMap, spreadJson, null);
        return newCompressSpreadJson;
    }

    /**
     * 给每个格子设置公式并更新缓存
     */
    public static void updateSheetFormula(SpreadModelParam spreadParam, String formulas) {
        // The formulas arrive compressed; each entry's r and c locate the cell in the sheet
        // manager, and its f replaces that cell's formula.
        String uncompressJson = GzipTools.uncompressJson(formulas);
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressJson, JSONObject.class);
        SheetManager sheetManager = spreadParam.getSheetManager();
        for (JSONObject formulaMap : formulaArray) {
            Cell cell = sheetManager.getCell(formulaMap.getInteger("r"), formulaMap.getInteger("c"));
            cell.setFormula(formulaMap.getString("f"));
        }
        // Caching after the loop stores every changed cell in one write to the view.
        sheetManager.setSheetCache(spreadParam.getView());
    }

    /**
     * 合并当前单元格的公式，给每个格子设置公式并同步到页面
     */
    public static void getFormulaForSaveSheet(SpreadModelParam param, String formulas, IFormPlugin plugin) {
        // Here the spread JSON is read from this view itself, and the edited cell comes from the
        // cell parameter, where it is stored as serialized, compressed bytes.
        String spreadJson = SoeHrrPageUtils.getSpreadJsonByPView(param.getView());
        String newCellStr = (String) param.getView().getFormShowParameter().getCustomParam("cell");
        Cell newCell = (Cell) GzipTools.deSerializedBytes(newCellStr);
        SheetManager sheetManager = param.getSheetManager();
        String uncompressJson = GzipTools.uncompressJson(formulas);
        LOG.info("FormulaFormHelper.getFormulaForSaveSheet formulas = {}", uncompressJson);
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressJson, JSONObject.class);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("r", newCell.getRow());
        jsonObject.put("c", newCell.getCol());
        jsonObject.put("f", newCell.getFormula());
        // The edited cell's formula overrides an existing entry at the same row and column,
        // otherwise it is appended, so the array never holds two entries for that cell; an array
        // with an entry at (2,3) and an edited cell at (2,3) keeps one entry carrying the new
        // formula.
        boolean replaced = false;
        for (JSONObject formulaMap : formulaArray) {
            if (formulaMap.getInteger("r") == newCell.getRow()
                    && formulaMap.getInteger("c") == newCell.getCol()) {
                formulaMap.put("f", newCell.getFormula());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            formulaArray.add(jsonObject);
        }
        LOG.info("FormulaFormHelper.getFormulaForSaveSheet has formulaArray? = {}", formulaArray);
        // The spread JSON sent to the client includes the sheets of every other report that the
        // merged formulas reference.
        String newCompressSpreadJson = parseFormulaAddRptSheet(formulaArray, spreadJson, param);
        // 将新的表格数据设置到页面控件
        SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(), newCompressSpreadJson);
        // The merged formulas are written to the sheet manager, cached, and sent to the client as
        // one SetFormalCommand.
        List<Cell> formulaCells = Lists.newArrayListWithExpectedSize(formulaArray.size());
        for (JSONObject formulaMap : formulaArray) {
            Cell cell = sheetManager.getCell(formulaMap.getInteger("r"), formulaMap.getInteger("c"));
            cell.setFormula(formulaMap.getString("f"));
            formulaCells.add(cell);
        }
        sheetManager.setSheetCache(param.getView());
        SetFormalCommand command = new SetFormalCommand(formulaCells);
        command.invokeMethod(param);
        // Clearing the stored JSON and the cell parameter ends the edit;
        // AfterSetFormulaSelectListener returns early while cell is null, so later selections no
        // longer append ranges to this cell.
        SoeHrrPageUtils.setSpreadJsonByPView(param.getView(), null);
        param.getView().getFormShowParameter().setCustomParam("cell", null);
        param.getView().cacheFormShowParameter();
    }

}
