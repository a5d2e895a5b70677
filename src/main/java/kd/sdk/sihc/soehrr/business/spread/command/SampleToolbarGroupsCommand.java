/*
 * Builds one setToolbarGroups map with the keys var, formula and autofit, and sends it in a single
 * call. Detail templates get no formula key. The var group is always present; its item list is
 * empty when the parameter has no report variables. The formula group lists every ExcelFormulaEnum
 * constant by name, in declaration order.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSetToolParam;

/**
 * Sets the toolbar of the sample (layout) spread: the variables that can be inserted (the
 * INSERT_VAR callback gets the chosen variable's id), the formulas (statistics templates only;
 * SHEET_CALC / CROSS_SHEET_CALC get the formula's name) and the auto-fit buttons.
 */
public class SampleToolbarGroupsCommand extends SpreadCommand {

    private final SpreadSetToolParam param;

    public SampleToolbarGroupsCommand(SpreadSetToolParam param) {
        this.param = param;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        // LinkedHashMap keeps the groups in insertion order: var, then formula, then autofit.
        Map<String, Object> groups = new LinkedHashMap<>();
        Map<String, Object> var = new LinkedHashMap<>();
        var.put("callback", CallBackEnum.INSERT_VAR.getM());
        List<Map<String, Object>> vars = new ArrayList<>();
        if (param.getReportVar() != null) {
            for (DynamicObject reportVar : param.getReportVar()) {
                Map<String, Object> item = new LinkedHashMap<>(4);
                // The primary key is sent as text via String.valueOf, so a null key becomes the
                // string "null".
                item.put("id", String.valueOf(reportVar.getPkValue()));
                item.put("number", reportVar.getString("number"));
                item.put("name", reportVar.getString("name"));
                vars.add(item);
            }
        }
        var.put("items", vars);
        groups.put("var", var);
        // The comparison is made on the enum side, so a null report type counts as non-detail and
        // gets the formula group.
        if (!RptTypeEnum.DETAIL.getType().equals(param.getRptType())) {
            Map<String, Object> formula = new LinkedHashMap<>();
            List<String> callbacks = new ArrayList<>();
            callbacks.add(CallBackEnum.SHEET_CALC.getM());
            callbacks.add(CallBackEnum.CROSS_SHEET_CALC.getM());
            formula.put("callbacks", callbacks);
            List<String> formulas = new ArrayList<>();
            for (ExcelFormulaEnum formulaEnum : ExcelFormulaEnum.values()) {
                formulas.add(formulaEnum.name());
            }
            formula.put("items", formulas);
            groups.put("formula", formula);
        }
        // Unlike var and formula, autofit is a plain list of callback names with no items or
        // callback keys.
        List<String> autoFit = new ArrayList<>();
        autoFit.add(CallBackEnum.AUTO_ROW_HIGH.getM());
        autoFit.add(CallBackEnum.AUTO_COL_WIDTH.getM());
        groups.put("autofit", autoFit);
        proxy.invokeControlMethod(spreadKey, "setToolbarGroups", groups);
    }
}
