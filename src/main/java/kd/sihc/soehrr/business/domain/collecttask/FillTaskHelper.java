/*
 * Static helpers for the fill-task spreadsheet form. They read the compressed spread JSON stored
 * on the form's data entity, work out the ordered sheet list and the selected sheet, and push that
 * state back into the form: the sheet combo value, the enabling of the previous/next step buttons,
 * and a page-cache entry. initEntrySpreadData sets the combo first, then resolves display names
 * for the ordered sheets before building the book manager. The getAreaDataBySheet overloads read
 * the enabled "soehrr_rpttplarea" cache entries of one sheet from a SheetManager; by default that
 * sheet is the one currently held in the combo.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class FillTaskHelper {

    private static final Log LOG = LogFactory.getLog(FillTaskHelper.class);

    /**
     * Resolved once when the class loads and shared by every static call.
     */
    private static RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);

    /**
     * description: 首次生成json，设置sheetcombo，根据json生成sheet页
     */
    public static void initEntrySpreadData(IFormView view, JSONObject jsonObject) {
        setSheetCombo(view, jsonObject);
        // The names come from the page cache, or from the form's stored JSON, not from the
        // jsonObject argument; they are then passed to the query as template numbers to get their
        // display names.
        List<String> sheetNameList = getOrderSheetNames(view);
        Map<String, String> maps = RPTTPLQUERYSERVICE.queryNameByNumber(sheetNameList);
        SpreadCommandHelper.generateBookManagerByView(view, jsonObject, maps);
    }

    /**
     * description: 根据view获取json
     */
    public static String getJson(IFormView view) {
        DynamicObject dy = view.getModel().getDataEntity(true);
        Object customParam = view.getFormShowParameter().getCustomParam("from");
        String json = dy.getString("trepcontent_tag");
        // A "from" custom parameter equal to "trace" switches the source to the report content
        // field; any other value, or none, keeps the template content field.
        if(!Objects.isNull(customParam) && "trace".equals(customParam)) {
            json = dy.getString("reportcontent_tag");
        }
        return json;
    }

    /**
     * description: 根据当前选中页签设置上一步、下一步按钮是否可用
     */
    public static void setEnableStep(IFormView view, JSONObject object) {
        String selectedSheetName = SpreadJsonHelper.getSelectedSheetName(object);
        List<String> orderSheetNames = SpreadJsonHelper.getOrderSheetNames(object);
        // With no selected sheet or no sheets, the buttons keep whatever state they already have.
        if (StringUtils.isEmpty(selectedSheetName) || orderSheetNames.isEmpty()) {
            return;
        }
        // With one sheet, both buttons are disabled even though that sheet is selected. For sheets
        // [A, B, C]: selecting A disables only "previous", selecting C disables only "next", and
        // selecting B enables both.
        if(orderSheetNames.size()==1) {
            view.setEnable(Boolean.FALSE, "filltasknextstep", "filltaskpreviousstep");
        }else if(selectedSheetName.equals(orderSheetNames.get(0))) {
            view.setEnable(Boolean.FALSE, "filltaskpreviousstep");
            view.setEnable(Boolean.TRUE, "filltasknextstep");
        }else if(selectedSheetName.equals(orderSheetNames.get(orderSheetNames.size()-1))) {
            view.setEnable(Boolean.FALSE, "filltasknextstep");
            view.setEnable(Boolean.TRUE, "filltaskpreviousstep");
        }else {
            view.setEnable(Boolean.TRUE, "filltasknextstep", "filltaskpreviousstep");
        }
    }

    /**
     * description: 设置页签下拉框显示选中页签名
     */
    public static void setSheetCombo(IFormView view, JSONObject jsonObject) {
        IDataModel model = view.getModel();
        String selectedSheetName = SpreadJsonHelper.getSelectedSheetName(jsonObject);
        List<String> orderSheetNames = SpreadJsonHelper.getOrderSheetNames(jsonObject);
        // The combo is left untouched unless the JSON names a selected sheet and has at least one
        // ordered sheet.
        if (StringUtils.isEmpty(selectedSheetName) || orderSheetNames.isEmpty()) {
            return;
        }
        model.setValue("sheetcombo", selectedSheetName);

    }

    /**
     * description: 根据切换sheet页获取名称
     */
    public static String getActiveSheetName(IFormView fillTaskView) {
        DynamicObject dy = fillTaskView.getModel().getDataEntity(true);
        // The combo value is treated as the active sheet name; it is read twice, once for the log
        // and once for the return.
        LOG.info("current sheet name {} ", dy.getString("sheetcombo"));
        return dy.getString("sheetcombo");
    }

    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Without a sheet manager there is nothing to read, so the result is an empty list rather
        // than null.
        if (null == sheetManager) {
            return Collections.emptyList();
        }

        IFormView fillTaskView = spreadParam.getView();
        String activeSheetName = getActiveSheetName(fillTaskView);
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return invokerByName.getAllEnableByEntityId("soehrr_rpttplarea");
    }
    /**
     * Same lookup as above, but the caller names the sheet instead of it being read from the
     * combo.
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam, String activeSheetName) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        if (null == sheetManager) {
            return Collections.emptyList();
        }
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return invokerByName.getAllEnableByEntityId("soehrr_rpttplarea");
    }

    public static List<String> getOrderSheetNames(IFormView fillTaskView) {
        String sheetNameListStr = fillTaskView.getPageCache().get("sheetNameList");
        List<String> orderSheetNames;
        // On a cache miss the JSON is decompressed and parsed once. The list is then stored
        // Base64-serialized because the page cache holds strings; later calls deserialize it and
        // skip the parse.
        if (HRStringUtils.isEmpty(sheetNameListStr)) {
            String json = getJson(fillTaskView);
            JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(json);
            orderSheetNames = SpreadJsonHelper.getOrderSheetNames(spreadJsonObject);
            fillTaskView.getPageCache().put("sheetNameList",SerializationUtils.serializeToBase64(orderSheetNames));
        }else {
            orderSheetNames = (List<String>)SerializationUtils.deSerializeFromBase64(sheetNameListStr);
        }
        return orderSheetNames;
    }

    /**
     * Always reads the template content field and bypasses both the page cache and the "trace"
     * switch used by getJson.
     */
    public static List<String> getOrderSheetNames(IDataModel dataModel){
        DynamicObject dy = dataModel.getDataEntity(true);
        String json = dy.getString("trepcontent_tag");
        JSONObject spreadJsonByUncompress = SpreadJsonHelper.getSpreadJsonByUncompress(json);
        return SpreadJsonHelper.getOrderSheetNames(spreadJsonByUncompress);
    }


}
