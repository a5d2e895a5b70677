package kd.sdk.sihc.soehrr.business.spread.helper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * Reads and rewrites spread workbook JSON:
 * {sheetCount, activeSheetIndex, namedStyles:[{name,...}], sheets:{key:{name, index, isSelected,
 * data:{dataTable:{"row":{"col":{value, formula, style}}}}, rows, spans, validations, comments}}}.
 * Sheets are looked up by their name, then by their key (in fill workbooks both are the template
 * number). Methods taking a String accept compressed or plain JSON; those returning a String give
 * compressed JSON.
 */
public final class SpreadJsonHelper {

    private static final String SHEETS = "sheets";

    private static final String NAMED_STYLES = "namedStyles";

    private SpreadJsonHelper() {
    }

    /**
     * Blank or null text gives an empty workbook object. Key order is kept.
     */
    public static JSONObject getSpreadJsonByUncompress(String json) {
        String uncompressed = GzipTools.uncompressJson(json);
        if (uncompressed == null || uncompressed.trim().isEmpty()) {
            return new JSONObject(true);
        }
        return JSON.parseObject(uncompressed, Feature.OrderedField);
    }

    /**
     * The sheets object keyed by sheet key; an empty object when the workbook has none.
     */
    public static JSONObject getSheets(JSONObject spreadJson) {
        if (spreadJson == null) {
            return new JSONObject(true);
        }
        JSONObject sheets = spreadJson.getJSONObject(SHEETS);
        return sheets == null ? new JSONObject(true) : sheets;
    }

    /**
     * Sheet names ordered by the sheets' index (sheets without index count as 0; ties keep the
     * document order).
     */
    public static List<String> getOrderSheetNames(JSONObject spreadJson) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : orderedSheets(spreadJson)) {
            names.add(sheetName(entry.getKey(), entry.getValue()));
        }
        return names;
    }

    /**
     * Name of the sheet marked isSelected, else of the sheet at activeSheetIndex; null when there
     * is neither.
     */
    public static String getSelectedSheetName(JSONObject spreadJson) {
        List<Map.Entry<String, JSONObject>> sheets = orderedSheets(spreadJson);
        for (Map.Entry<String, JSONObject> entry : sheets) {
            if (entry.getValue().getBooleanValue("isSelected")) {
                return sheetName(entry.getKey(), entry.getValue());
            }
        }
        Integer activeIndex = spreadJson == null ? null : spreadJson.getInteger("activeSheetIndex");
        if (activeIndex != null) {
            for (Map.Entry<String, JSONObject> entry : sheets) {
                if (entry.getValue().getIntValue("index") == activeIndex) {
                    return sheetName(entry.getKey(), entry.getValue());
                }
            }
        }
        return null;
    }

    /**
     * The sheet whose name (or key) is sheetName; null when absent.
     */
    public static JSONObject getSheetDataBySheetName(JSONObject spreadJson, String sheetName) {
        Map.Entry<String, JSONObject> entry = findSheet(spreadJson, sheetName);
        return entry == null ? null : entry.getValue();
    }

    /**
     * data.dataTable of the named sheet; null when the sheet or its table is absent.
     */
    public static JSONObject getDataTable(JSONObject spreadJson, String sheetName) {
        return dataTableOf(getSheetDataBySheetName(spreadJson, sheetName));
    }

    /**
     * Left: data.dataTable of the named sheet (null when absent). Right: the workbook's named
     * styles (empty when it has none).
     */
    public static Pair<JSONObject, JSONArray> getFromJsonDataTableByName(JSONObject spreadJson, String sheetName) {
        JSONArray namedStyles = spreadJson == null ? null : spreadJson.getJSONArray(NAMED_STYLES);
        return Pair.of(getDataTable(spreadJson, sheetName), namedStyles == null ? new JSONArray() : namedStyles);
    }

    /**
     * Sheet name to its data.dataTable (an empty table for a sheet without data), in sheet order.
     */
    public static Map<String, JSONObject> sheetNameMapDataTable(JSONObject spreadJson) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> entry : orderedSheets(spreadJson)) {
            JSONObject dataTable = dataTableOf(entry.getValue());
            result.put(sheetName(entry.getKey(), entry.getValue()), dataTable == null ? new JSONObject(true) : dataTable);
        }
        return result;
    }

    /**
     * The first sheet (lowest index) of a workbook; null when it has none.
     */
    public static JSONObject getFirstSheetJson(String json) {
        List<Map.Entry<String, JSONObject>> sheets = orderedSheets(getSpreadJsonByUncompress(json));
        return sheets.isEmpty() ? null : sheets.get(0).getValue();
    }

    /**
     * A workbook holding only the named sheet of the given one, keyed and named sheetName, at
     * index 0 and selected. The other workbook properties (named styles included) are kept. An
     * unknown sheet gives a workbook without sheets.
     */
    public static JSONObject genNewOneSheetJson(String json, String sheetName) {
        JSONObject spreadJson = getSpreadJsonByUncompress(json);
        return oneSheetBook(spreadJson, sheetName, getSheetDataBySheetName(spreadJson, sheetName));
    }

    /**
     * A one-sheet workbook for a report from the sample workbook: the sheet named sheetName, or
     * else the sample's first sheet, which is renamed to sheetName in the given workbook too. The
     * result shares the sheet and the named styles with the given workbook, so later changes to
     * either show in both.
     */
    public static JSONObject getBlankSpreadJson(JSONObject spreadJson, String sheetName) {
        Map.Entry<String, JSONObject> entry = findSheet(spreadJson, sheetName);
        if (entry == null) {
            List<Map.Entry<String, JSONObject>> ordered = orderedSheets(spreadJson);
            if (!ordered.isEmpty()) {
                entry = ordered.get(0);
                renameSheet(spreadJson, entry.getKey(), sheetName);
            }
        }
        return oneSheetBook(spreadJson, sheetName, entry == null ? null : entry.getValue());
    }

    /**
     * The workbook's settings with the given sheet as its only, selected sheet named sheetName
     * (no sheet when it is null).
     */
    private static JSONObject oneSheetBook(JSONObject spreadJson, String sheetName, JSONObject sheet) {
        JSONObject result = copyWithoutSheets(spreadJson);
        JSONObject sheets = new JSONObject(true);
        if (sheet != null) {
            sheet.put("name", sheetName);
            sheet.put("index", 0);
            sheet.put("isSelected", true);
            sheets.put(sheetName, sheet);
        }
        result.put(SHEETS, sheets);
        result.put("sheetCount", sheets.size());
        result.put("activeSheetIndex", 0);
        return result;
    }

    /**
     * Shows and selects the named sheet (the others are deselected). An unknown name leaves the
     * workbook as it is.
     */
    public static String displaySelSheet(String spreadJson, String sheetName) {
        JSONObject workbook = getSpreadJsonByUncompress(spreadJson);
        selectSheet(workbook, sheetName);
        return GzipTools.compressJson(workbook.toJSONString());
    }

    /**
     * Adds the first sheet of the target workbook to the source workbook as sheet newSheetName
     * (after the last sheet), merges the target's named styles the source lacks, and selects the
     * new sheet. A sheet of that name that is already there is only selected.
     */
    public static String addTarSheetToSrcSheets(String tarSpreadJson, String srcSpreadJson, String newSheetName) {
        JSONObject src = getSpreadJsonByUncompress(srcSpreadJson);
        if (findSheet(src, newSheetName) == null) {
            addFirstSheet(src, getSpreadJsonByUncompress(tarSpreadJson), newSheetName);
        }
        selectSheet(src, newSheetName);
        return GzipTools.compressJson(src.toJSONString());
    }

    /**
     * Adds the first sheet of each template workbook (template number to its JSON) that the
     * source workbook does not have yet, named by the number, with the named styles it lacks.
     * Templates without JSON are skipped. activeSheetName, when given, is selected afterwards;
     * null keeps the current selection.
     */
    public static String addRptsToSrcSpread(Map<String, String> numberMapSpreadJson, String srcSpreadJson,
                                            String activeSheetName) {
        JSONObject src = getSpreadJsonByUncompress(srcSpreadJson);
        if (numberMapSpreadJson != null) {
            for (Map.Entry<String, String> entry : numberMapSpreadJson.entrySet()) {
                String number = entry.getKey();
                String tarJson = entry.getValue();
                if (number == null || tarJson == null || tarJson.trim().isEmpty() || findSheet(src, number) != null) {
                    continue;
                }
                JSONObject added = addFirstSheet(src, getSpreadJsonByUncompress(tarJson), number);
                if (added != null) {
                    added.put("isSelected", false);
                }
            }
        }
        if (activeSheetName != null) {
            selectSheet(src, activeSheetName);
        }
        return GzipTools.compressJson(src.toJSONString());
    }

    /**
     * Renames template number oldNumber to newNumber everywhere in the workbook, in place: the
     * sheet (key and name), named styles whose name starts with the old number (and every use of
     * them), and sheet references in formulas ("OLD!A1" and "'OLD'!A1").
     */
    public static void refreshRptTplNumber(JSONObject spreadJson, String newNumber, String oldNumber) {
        if (spreadJson == null || isBlank(newNumber) || isBlank(oldNumber) || newNumber.equals(oldNumber)) {
            return;
        }
        Map<String, String> styleNames = new LinkedHashMap<>();
        JSONArray namedStyles = spreadJson.getJSONArray(NAMED_STYLES);
        if (namedStyles != null) {
            for (Object item : namedStyles) {
                if (item instanceof JSONObject) {
                    String name = ((JSONObject) item).getString("name");
                    if (name != null && name.startsWith(oldNumber)) {
                        String newName = newNumber + name.substring(oldNumber.length());
                        styleNames.put(name, newName);
                        ((JSONObject) item).put("name", newName);
                    }
                }
            }
        }
        rewrite(spreadJson, styleNames, referencePattern(oldNumber), newNumber);
        Map.Entry<String, JSONObject> entry = findSheet(spreadJson, oldNumber);
        if (entry != null) {
            renameSheet(spreadJson, entry.getKey(), newNumber);
            entry.getValue().put("name", newNumber);
        }
    }

    /**
     * The sheet manager kept in the view's page cache (see SheetManager.setSheetCache); null when
     * none was cached.
     */
    public static SheetManager getSpreadSheet(IFormView view) {
        return SheetManager.getSheetCache(view.getPageCache());
    }

    private static List<Map.Entry<String, JSONObject>> orderedSheets(JSONObject spreadJson) {
        List<Map.Entry<String, JSONObject>> result = new ArrayList<>();
        JSONObject sheets = getSheets(spreadJson);
        for (String key : sheets.keySet()) {
            JSONObject sheet = sheets.getJSONObject(key);
            if (sheet != null) {
                result.add(new AbstractMap.SimpleEntry<>(key, sheet));
            }
        }
        result.sort(Comparator.comparingInt(entry -> entry.getValue().getIntValue("index")));
        return result;
    }

    private static Map.Entry<String, JSONObject> findSheet(JSONObject spreadJson, String sheetName) {
        if (sheetName == null) {
            return null;
        }
        List<Map.Entry<String, JSONObject>> sheets = orderedSheets(spreadJson);
        for (Map.Entry<String, JSONObject> entry : sheets) {
            if (sheetName.equals(entry.getValue().getString("name"))) {
                return entry;
            }
        }
        for (Map.Entry<String, JSONObject> entry : sheets) {
            if (sheetName.equals(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }

    private static String sheetName(String key, JSONObject sheet) {
        String name = sheet.getString("name");
        return name == null ? key : name;
    }

    private static JSONObject dataTableOf(JSONObject sheet) {
        if (sheet == null) {
            return null;
        }
        JSONObject data = sheet.getJSONObject("data");
        return data == null ? null : data.getJSONObject("dataTable");
    }

    private static JSONObject copyWithoutSheets(JSONObject spreadJson) {
        JSONObject copy = new JSONObject(true);
        if (spreadJson != null) {
            for (Map.Entry<String, Object> entry : spreadJson.entrySet()) {
                if (!SHEETS.equals(entry.getKey())) {
                    copy.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return copy;
    }

    /**
     * Re-keys one sheet, keeping the order of the sheets object.
     */
    private static void renameSheet(JSONObject spreadJson, String oldKey, String newKey) {
        JSONObject sheets = getSheets(spreadJson);
        if (oldKey.equals(newKey) || !sheets.containsKey(oldKey)) {
            return;
        }
        JSONObject renamed = new JSONObject(true);
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            renamed.put(oldKey.equals(entry.getKey()) ? newKey : entry.getKey(), entry.getValue());
        }
        spreadJson.put(SHEETS, renamed);
    }

    private static void selectSheet(JSONObject spreadJson, String sheetName) {
        Map.Entry<String, JSONObject> selected = findSheet(spreadJson, sheetName);
        if (selected == null) {
            return;
        }
        for (Map.Entry<String, JSONObject> entry : orderedSheets(spreadJson)) {
            entry.getValue().put("isSelected", entry.getKey().equals(selected.getKey()));
        }
        selected.getValue().put("visible", true);
        spreadJson.put("activeSheetIndex", selected.getValue().getIntValue("index"));
    }

    /**
     * Appends the target's first sheet to src as sheetName (after the highest index) with the
     * named styles src lacks; returns the added sheet, or null when the target has no sheet.
     */
    private static JSONObject addFirstSheet(JSONObject src, JSONObject tar, String sheetName) {
        List<Map.Entry<String, JSONObject>> tarSheets = orderedSheets(tar);
        if (tarSheets.isEmpty()) {
            return null;
        }
        JSONObject sheet = tarSheets.get(0).getValue();
        int index = 0;
        for (Map.Entry<String, JSONObject> entry : orderedSheets(src)) {
            index = Math.max(index, entry.getValue().getIntValue("index") + 1);
        }
        sheet.put("name", sheetName);
        sheet.put("index", index);
        JSONObject sheets = src.getJSONObject(SHEETS);
        if (sheets == null) {
            sheets = new JSONObject(true);
            src.put(SHEETS, sheets);
        }
        sheets.put(sheetName, sheet);
        src.put("sheetCount", sheets.size());
        mergeNamedStyles(src, tar.getJSONArray(NAMED_STYLES));
        return sheet;
    }

    private static void mergeNamedStyles(JSONObject src, JSONArray tarStyles) {
        if (tarStyles == null || tarStyles.isEmpty()) {
            return;
        }
        JSONArray srcStyles = src.getJSONArray(NAMED_STYLES);
        if (srcStyles == null) {
            srcStyles = new JSONArray();
            src.put(NAMED_STYLES, srcStyles);
        }
        List<String> names = new ArrayList<>();
        for (Object style : srcStyles) {
            if (style instanceof JSONObject) {
                names.add(((JSONObject) style).getString("name"));
            }
        }
        for (Object style : tarStyles) {
            if (style instanceof JSONObject && !names.contains(((JSONObject) style).getString("name"))) {
                srcStyles.add(style);
                names.add(((JSONObject) style).getString("name"));
            }
        }
    }

    /**
     * Walks the JSON: renames style references ("style" strings, "parentName") found in
     * styleNames and rewrites sheet references in "formula" texts.
     */
    private static void rewrite(Object node, Map<String, String> styleNames, Pattern reference, String newNumber) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                if (value instanceof String) {
                    String text = (String) value;
                    if (("style".equals(key) || "parentName".equals(key)) && styleNames.containsKey(text)) {
                        entry.setValue(styleNames.get(text));
                    } else if ("formula".equals(key)) {
                        entry.setValue(replaceReference(text, reference, newNumber));
                    }
                } else {
                    rewrite(value, styleNames, reference, newNumber);
                }
            }
        } else if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) {
                rewrite(item, styleNames, reference, newNumber);
            }
        }
    }

    /**
     * Renames the sheet references "OLD!" and "'OLD'!" in one formula or rule text, as
     * refreshRptTplNumber does in a workbook; "XOLD!" is not a reference to OLD and stays.
     */
    public static String replaceSheetReferences(String text, String oldNumber, String newNumber) {
        return replaceReference(text, referencePattern(oldNumber), newNumber);
    }

    private static Pattern referencePattern(String oldNumber) {
        return Pattern.compile("(?<![\\w.'])(" + Pattern.quote(oldNumber) + "!|'" + Pattern.quote(oldNumber) + "'!)");
    }

    private static String replaceReference(String formula, Pattern reference, String newNumber) {
        Matcher matcher = reference.matcher(formula);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String found = matcher.group(1);
            String replaced = found.startsWith("'") ? "'" + newNumber + "'!" : newNumber + "!";
            matcher.appendReplacement(result, Matcher.quoteReplacement(replaced));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
