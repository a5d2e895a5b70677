package kd.sdk.sihc.soehrr.common.spread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 表格管理器
 * The server-side model of a spread control: one DataTableManager per sheet, the selected sheet,
 * the drawing configuration of each area type, the area waiting for its target area (relation)
 * and the cells highlighted last. It lives in the page cache of its view, Java-serialized and
 * Base64-encoded under one key: setSheetCache(..) writes it, getSheetCache(..) reads it back.
 * Members without a sheet name work on the selected sheet.
 */
public class SheetManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Page-cache key of the serialized sheet manager. */
    private static final String CACHE_KEY = "soehrr_spread_sheetmanager";

    private List<DataTableManager> dataTableManagers = new ArrayList<>();

    private String selectSheetName;

    private Map<AreaSettingEnum, RptAreaConf> rptAreaConfMapping = new HashMap<>();

    private AreaSettingDto relationDto;

    private List<List<Cell>> highlightArea;

    /**
     * A manager of every sheet of the workbook JSON; null gives a manager without sheets.
     */
    public SheetManager(JSONObject book) {
        this(book, null);
    }

    /**
     * A manager of every sheet of the workbook JSON. sheetDisplayNames maps a sheet key (a
     * report template number) to the name shown for it, under which the sheet can be found too.
     */
    public SheetManager(JSONObject book, Map<String, String> sheetDisplayNames) {
        if (book == null) {
            return;
        }
        Map<String, Object> namedStyles = DataTableManager.nameStyleToStyle(book.getJSONArray("namedStyles"));
        JSONObject sheets = book.getJSONObject("sheets");
        if (sheets == null) {
            return;
        }
        List<String> keys = new ArrayList<>(sheets.keySet());
        keys.sort(Comparator.comparingInt(key -> sheetIndex(sheets.getJSONObject(key))));
        String activeName = null;
        String selectedName = null;
        for (String key : keys) {
            JSONObject sheet = sheets.getJSONObject(key);
            if (sheet == null) {
                continue;
            }
            DataTableManager dataTable = new DataTableManager(key, sheet, namedStyles);
            if (sheetDisplayNames != null) {
                dataTable.setDisplayName(sheetDisplayNames.get(key));
            }
            dataTableManagers.add(dataTable);
            if (sheet.getBooleanValue("isSelected") && selectedName == null) {
                selectedName = dataTable.getSheetName();
            }
            if (sheet.getInteger("index") != null && sheet.getIntValue("index") == book.getIntValue("activeSheetIndex")) {
                activeName = dataTable.getSheetName();
            }
        }
        selectSheetName = selectedName != null ? selectedName : activeName;
        if (selectSheetName == null && !dataTableManagers.isEmpty()) {
            selectSheetName = dataTableManagers.get(0).getSheetName();
        }
    }

    private static int sheetIndex(JSONObject sheet) {
        return sheet == null || sheet.getInteger("index") == null ? Integer.MAX_VALUE : sheet.getIntValue("index");
    }

    /**
     * The sheet the spread shows. A manager without sheets gets an empty, unnamed one.
     */
    public DataTableManager getSelectDataTable() {
        for (DataTableManager dataTable : dataTableManagers) {
            if (selectSheetName != null && selectSheetName.equals(dataTable.getSheetName())) {
                return dataTable;
            }
        }
        if (dataTableManagers.isEmpty()) {
            dataTableManagers.add(new DataTableManager(null));
        }
        return dataTableManagers.get(0);
    }

    public List<DataTableManager> getDataTableManagers() {
        return dataTableManagers;
    }

    /**
     * The cache invoker of the selected sheet.
     */
    public CacheObjInvoker getInvoker() {
        return getSelectDataTable().getInvoker();
    }

    /**
     * The cache invoker of the sheet with this name, key or display name. An unknown name gets a
     * new empty sheet, so DTOs of a sheet the workbook lacks are still kept.
     */
    public CacheObjInvoker getInvokerByName(String sheetName) {
        for (DataTableManager dataTable : dataTableManagers) {
            if (dataTable.isNamed(sheetName)) {
                return dataTable.getInvoker();
            }
        }
        DataTableManager dataTable = new DataTableManager(sheetName);
        dataTableManagers.add(dataTable);
        return dataTable.getInvoker();
    }

    /**
     * The cell at row and col of the selected sheet. A blank position gets a new empty cell, so
     * a formula or value can be put on it.
     */
    public Cell getCell(Integer row, Integer col) {
        return getSelectDataTable().getCell(row, col);
    }

    /**
     * Sets the sheet sheetName from the workbook JSON (compressed or not) and selects it. The
     * workbook's sheet of that name (or key) is used; failing that its selected sheet. An existing
     * sheet of that name keeps its cache invoker.
     */
    public void addSheet(String sheetName, String json) {
        JSONObject book = parseBook(json);
        JSONObject sheet = book == null ? null : findSheet(book, sheetName);
        DataTableManager dataTable = null;
        for (DataTableManager existing : dataTableManagers) {
            if (existing.isNamed(sheetName)) {
                dataTable = existing;
                break;
            }
        }
        if (dataTable == null && getSelectDataTable().getSheetName() == null) {
            // the unnamed sheet of a manager that had none becomes this sheet
            dataTable = getSelectDataTable();
            dataTable.setSheetName(sheetName);
        }
        if (dataTable == null) {
            dataTable = new DataTableManager(sheetName);
            dataTableManagers.add(dataTable);
        }
        if (sheet != null) {
            dataTable.loadSheet(sheet, DataTableManager.nameStyleToStyle(book.getJSONArray("namedStyles")));
        }
        selectSheetName = dataTable.getSheetName();
    }

    /**
     * Reads the cells of the selected sheet (values, formulas and their own border styles) again
     * from the spread JSON the client sent (compressed or not), so that highlighted cells can later
     * be drawn back with their original borders.
     */
    public void parseSelectStyle(String spreadJson) {
        JSONObject book = parseBook(spreadJson);
        if (book == null) {
            return;
        }
        DataTableManager dataTable = getSelectDataTable();
        JSONObject sheet = findSheet(book, dataTable.getSheetName());
        if (sheet != null) {
            dataTable.loadSheet(sheet, DataTableManager.nameStyleToStyle(book.getJSONArray("namedStyles")));
        }
    }

    /**
     * The cells of the area on the selected sheet, row by row, each with its current border
     * style; they become the highlight area.
     */
    public List<List<Cell>> parseHighlightArea(SpreadSelector selector) {
        DataTableManager dataTable = getSelectDataTable();
        List<List<Cell>> area = new ArrayList<>(selector.getSpanRow());
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            List<Cell> rowCells = new ArrayList<>(selector.getSpanCol());
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                Cell cell = new Cell(row, col);
                Cell sheetCell = dataTable.findCell(row, col);
                if (sheetCell != null) {
                    cell.setCellStyle(sheetCell.getCellStyle());
                }
                rowCells.add(cell);
            }
            area.add(rowCells);
        }
        highlightArea = area;
        return area;
    }

    public List<List<Cell>> getHighlightArea() {
        return highlightArea;
    }

    /**
     * Forgets the highlight area and saves the manager to the view's page cache.
     */
    public void clearHighlightArea(IFormView view) {
        highlightArea = null;
        setSheetCache(view);
    }

    public AreaSettingDto getRelationDto() {
        return relationDto;
    }

    public void setRelationDto(AreaSettingDto relationDto) {
        this.relationDto = relationDto;
    }

    /**
     * Drops the area waiting for its target and saves the manager to the view's page cache.
     */
    public void clearRelation(IFormView view) {
        relationDto = null;
        setSheetCache(view);
    }

    public void setRptAreaConfMapping(Map<AreaSettingEnum, RptAreaConf> rptAreaConfMapping) {
        this.rptAreaConfMapping = new HashMap<>(rptAreaConfMapping);
    }

    /**
     * The drawing configuration of an area type; a type missing from the mapping gets its default
     * configuration.
     */
    public RptAreaConf areaConf(AreaSettingEnum areaSetting) {
        return rptAreaConfMapping.computeIfAbsent(areaSetting, RptAreaConf::new);
    }

    /**
     * The enabled DTOs of an entity over all sheets, sheet by sheet.
     */
    public List<RepValidatorDto> getAllSheetRuleByEntity(String entityId) {
        List<RepValidatorDto> result = new ArrayList<>();
        for (DataTableManager dataTable : dataTableManagers) {
            List<RepValidatorDto> rules = dataTable.getInvoker().getAllEnableByEntityId(entityId);
            result.addAll(rules);
        }
        return result;
    }

    /**
     * Empties the cache invoker of every sheet.
     */
    public void clearAllCache() {
        for (DataTableManager dataTable : dataTableManagers) {
            dataTable.getInvoker().clearCache();
        }
    }

    public void setSheetCache(IFormView view) {
        setSheetCache(view.getPageCache());
    }

    /**
     * Stores this manager in the page cache (Java serialization, Base64).
     */
    public void setSheetCache(IPageCache pageCache) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException("SheetManager cannot be serialized", e);
        }
        pageCache.put(CACHE_KEY, Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    /**
     * The manager stored in the page cache, or null when there is none.
     */
    public static SheetManager getSheetCache(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_KEY);
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(cached)))) {
            return (SheetManager) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("SheetManager cannot be read from the page cache", e);
        }
    }

    /**
     * Removes the stored manager from the view's page cache.
     */
    public void removeSheetManager(IFormView view) {
        view.getPageCache().remove(CACHE_KEY);
    }

    private static JSONObject parseBook(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        String text = GzipTools.uncompressJson(json);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, Feature.OrderedField);
    }

    /**
     * The sheet of the workbook with this name or key; failing that its selected sheet, or the
     * only sheet.
     */
    private static JSONObject findSheet(JSONObject book, String sheetName) {
        JSONObject sheets = book.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        JSONObject selected = null;
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            if (!(entry.getValue() instanceof JSONObject)) {
                continue;
            }
            JSONObject sheet = (JSONObject) entry.getValue();
            if (sheetName != null && (sheetName.equals(entry.getKey()) || sheetName.equals(sheet.getString("name")))) {
                return sheet;
            }
            if (sheet.getBooleanValue("isSelected") && selected == null) {
                selected = sheet;
            }
        }
        if (selected == null && sheets.size() == 1) {
            Object only = sheets.values().iterator().next();
            selected = only instanceof JSONObject ? (JSONObject) only : null;
        }
        return selected;
    }
}
