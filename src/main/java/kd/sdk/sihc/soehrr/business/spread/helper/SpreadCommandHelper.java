package kd.sdk.sihc.soehrr.business.spread.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.areaconf.RptAreaConfService;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 表格指令助手
 * Builds the sheet manager of a view from its workbook JSON and stores it in the view's page
 * cache, replacing the one there.
 */
public final class SpreadCommandHelper {

    private SpreadCommandHelper() {
    }

    /**
     * From stored spread content (compressed or not); blank content gives a manager without
     * sheets.
     */
    public static void genSheetManagerByView(IFormView view, String spreadJson) {
        JSONObject book = null;
        if (spreadJson != null && !spreadJson.trim().isEmpty()) {
            String text = GzipTools.uncompressJson(spreadJson);
            if (text != null && !text.trim().isEmpty()) {
                book = JSON.parseObject(text, Feature.OrderedField);
            }
        }
        genSheetManagerByView(view, book);
    }

    public static void genSheetManagerByView(IFormView view, JSONObject spreadJson) {
        store(view, new SheetManager(spreadJson));
    }

    /**
     * A manager of every sheet of a workbook whose sheets are keyed by report template number;
     * numberToName gives the template names, under which the sheets can be found too.
     */
    public static void generateBookManagerByView(IFormView view, JSONObject book, Map<String, String> numberToName) {
        store(view, new SheetManager(book, numberToName));
    }

    private static void store(IFormView view, SheetManager sheetManager) {
        sheetManager.setRptAreaConfMapping(RptAreaConfService.ins().initRptAreaConf());
        sheetManager.setSheetCache(view);
    }
}
