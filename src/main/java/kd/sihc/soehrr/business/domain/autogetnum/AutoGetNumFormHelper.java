/*
 * Fills a form that sets up automatic number fetching from a spreadsheet area, using an analysis
 * object's metadata loaded through HrAnalyseObjService. The org-range and date-range combos are
 * filled from query fields of the matching complex type, and the analysis object's group items are
 * kept in the page cache. Row and column entries are built for the selected spreadsheet area, and
 * a modal picker opens with the items of one chosen group. initAnaGroups must run earlier in the
 * same page than clickGroupItem, which reads the cached list it writes. Lists pass between pages
 * and the cache as Gzip-serialized strings.
 */
package kd.sihc.soehrr.business.domain.autogetnum;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.hrreport.FieldComplexTypes;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

public final class AutoGetNumFormHelper {

    private AutoGetNumFormHelper() {
    }

    /**
     * Both combos are rebuilt from scratch, so any items set before are replaced. The query asks
     * only for ADMIN_ORG and DATE fields, and each returned field lands in the list whose complex
     * type matches its map key.
     */
    public static void initDropDownConf(final IFormView view, final DynamicObject analyseObject) {
        // 将数据组装后赋给Combo字段
        Map<String, List<DynamicObject>> queryFieldsMap = HrAnalyseObjService.ins().fetchQueryFieldByType(analyseObject.getLong("id"),
            Lists.newArrayList(FieldComplexTypes.ADMIN_ORG, FieldComplexTypes.DATE));
        List<ComboItem> orgComboItems = Lists.newArrayListWithExpectedSize(10);
        List<ComboItem> timeComboItems = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<String, List<DynamicObject>> entry : queryFieldsMap.entrySet()) {
            String key = entry.getKey();
            List<DynamicObject> dynamicObjects = entry.getValue();
            for (DynamicObject queryField : dynamicObjects) {
                ComboItem item = new ComboItem();
                String fieldAlias = queryField.getString("fieldalias");
                // The stored value is the query field's primary key while the id is its alias. The
                // preselection below can therefore write a header object's id straight into the
                // combo.
                item.setValue(queryField.getPkValue().toString());
                OrmLocaleValue name = (OrmLocaleValue) queryField.getLocaleString("fieldname");
                String localeValue = name.getLocaleValue();
                item.setCaption(new LocaleString(localeValue));
                item.setId(fieldAlias);
                if (HRStringUtils.equals(key, FieldComplexTypes.ADMIN_ORG.getComplexType())) {
                    orgComboItems.add(item);
                } else if (HRStringUtils.equals(key, FieldComplexTypes.DATE.getComplexType())) {
                    timeComboItems.add(item);
                }
            }
        }
        ComboEdit orgCombo = (ComboEdit)view.getControl("fillorgrange");
        orgCombo.setComboItems(orgComboItems);
        ComboEdit dateRangeCombo = (ComboEdit)view.getControl("dateperiodrange");
        dateRangeCombo.setComboItems(timeComboItems);

        // 如果单据头上的管理组织或者数据归属期间字段有选值的情况下，则带出对应的取数范围字段
        DynamicObject orgField = (DynamicObject) view.getModel().getValue("fillorg");
        DynamicObject datetimeField = (DynamicObject) view.getModel().getValue("dateperiod");

        if(!HRObjectUtils.isEmpty(orgField)){
            view.getModel().setValue("fillorgrange",orgField.getString("id"));
        }
        if(!HRObjectUtils.isEmpty(datetimeField)){
            view.getModel().setValue("dateperiodrange",datetimeField.getString("id"));
        }
    }

    /**
     * Flattens the items of every group of the analysis object into one list and stores it in the
     * page cache for later use by clickGroupItem.
     */
    public static void initAnaGroups(final IFormView view,
                                     final DynamicObject analyseObject) {
        Map<Long, DynamicObjectCollection> groupMapItems = HrAnalyseObjService.ins().fetchGroupItemByAnObj(analyseObject.getLong("id"));
        List<ComboItem> groupComboItems = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, DynamicObjectCollection> entry : groupMapItems.entrySet()) {
            Long groupId = entry.getKey();
            DynamicObjectCollection items = entry.getValue();
            for (DynamicObject groupItem : items) {
                ComboItem groupComboItem = new ComboItem();
                groupComboItem.setValue(groupItem.getString("itemnumber"));
                groupComboItem.setCaption(new LocaleString(groupItem.getString("itemname")));
                // The id joins group id and item key with an underscore, for example "1001_2002".
                // clickGroupItem splits on "_" and compares the first part, "1001", with the
                // chosen group.
                groupComboItem.setId(groupId + "_" + groupItem.getPkValue());
                groupComboItems.add(groupComboItem);
            }
        }
        view.getPageCache().put("cache_group_item", GzipTools.toByteSerialized(groupComboItems));
    }

    public static void initRowColConf(final SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        IDataModel model = view.getModel();
        // The caller passes the selected area as a serialized SpreadSelector custom parameter.
        // Without it, this method cannot build any rows.
        String selectorStr = (String) view.getFormShowParameter().getCustomParam("spread_selector");
        SpreadSelector selector = (SpreadSelector) GzipTools.deSerializedBytes(selectorStr);
        EntryGrid rowEntryGrid = (EntryGrid) view.getControl("rowentryentity");
        EntryGrid colEntryGrid = (EntryGrid) view.getControl("colentryentity");
        // Only span minus one rows are added, so each grid is expected to hold one row already.
        // With a span of 3, two rows are added and indexes 0 to 2 are filled below; with a span of
        // 1, nothing is added.
        if (selector.getSpanRow() - 1 > 0) {
            rowEntryGrid.getModel().batchCreateNewEntryRow("rowentryentity", selector.getSpanRow() - 1);
        }
        if (selector.getSpanCol() - 1 > 0) {
            colEntryGrid.getModel().batchCreateNewEntryRow("colentryentity", selector.getSpanCol() - 1);
        }

        // All entry writes and the combo items are set between beginInit and endInit, so they
        // happen in the model's init mode.
        model.beginInit();
        // 表格插件赋值, 横->x, 纵->y, 区域保存为左上角的坐标
        List<ComboItem> rowItems = Lists.newArrayListWithExpectedSize(selector.getSpanRow());
        for (int index = 0; index < selector.getSpanRow(); index++) {
            DynamicObject rowObj = (DynamicObject) model.getEntryRowEntity("rowentryentity", index);
            // row keeps the zero-based sheet index, and rowno holds the one-based number shown to
            // the user. For example, with startRow 4, index 0 gives row 4 and rowno 5.
            int row = index + selector.getStartRow();
            int showRow = row + 1;
            rowObj.set("rowno", showRow);
            rowObj.set("row", row);
            ComboItem rowItem = new ComboItem();
            String rowStr = String.valueOf(showRow);
            rowItem.setValue(rowStr);
            rowItem.setCaption(new LocaleString(rowStr));
            rowItem.setId(rowStr);
            rowItems.add(rowItem);
        }

        for (int index = 0; index < selector.getSpanCol(); index++) {
            DynamicObject colObj = (DynamicObject) model.getEntryRowEntity("colentryentity", index);
            // col keeps the zero-based column index, and colno holds the position text that
            // ExcelUtils.int2pos makes from that index.
            colObj.set("col", index + selector.getStartCol());
            colObj.set("colno", ExcelUtils.int2pos(index + selector.getStartCol()));
        }
        // The row combo offers exactly the one-based row numbers of the selected area.
        ComboEdit rowsCombo = (ComboEdit) view.getControl("rowno");
        rowsCombo.setComboItems(rowItems);
        model.endInit();
    }

    /**
     * Opens the group item picker for the group chosen on the given row. The close callback uses
     * the key "soehrr_groupitems" so the plugin can take the selection back.
     */
    public static void clickGroupItem(final SpreadModelParam spreadParam, final int rowIndex, final IFormPlugin plugin) {
        IFormView view = spreadParam.getView();

        // 点击了分组项, 获取当前所属哪个分组
        String groupV = (String) view.getModel().getValue("groupv", rowIndex);
        // No group is chosen on this row, so the user gets a tip and no picker opens.
        if (HRStringUtils.isEmpty(groupV)) {
            view.showTipNotification(ResManager.loadKDString("请先选择分组，再选择分组项", "AutoGetNumFormHelper_0", "sihc-soehrr-business", new Object[0])); // 请先选择分组，再选择分组项
            return;
        }
        // 加载所属分组的分组项
        String groupItemsStr = view.getPageCache().get("cache_group_item");
        // Reads the list cached by initAnaGroups and keeps only the items whose id prefix equals
        // the chosen group's value.
        List<ComboItem> groupComboItems = (List<ComboItem>) GzipTools.deSerializedBytes(groupItemsStr);
        List<ComboItem> initComboItems = Lists.newArrayListWithExpectedSize(10);
        for (ComboItem groupComboItem : groupComboItems) {
            String comboItemId = groupComboItem.getId();
            String[] groupMsg = comboItemId.split("_");
            String groupId = groupMsg[0];
            if (groupId.equals(groupV)) {
                initComboItems.add(groupComboItem);
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        // 分组项选择页面
        parameter.setFormId("soehrr_groupitems");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("groupitems", GzipTools.toByteSerialized(initComboItems));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_groupitems"));
        view.showForm(parameter);
    }
}
