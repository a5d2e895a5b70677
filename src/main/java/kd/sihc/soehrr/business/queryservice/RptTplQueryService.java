/*
 * Queries report templates (soehrr_rpttpl), their area definitions (soehrr_rpttplarea) and belong
 * periods (soehrr_belongperiod), each through its own static HRBaseServiceHelper. Template lookups
 * filter by number, id or report classification and read either the shared rptTplFields list or a
 * short field list. The map methods turn matching templates into number-keyed maps of name or
 * rpttype. The two import variants keep only templates whose rpttype is 1, or whose rpttype is 0
 * and collecttype is 0.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;

public class RptTplQueryService {
    private static final Log LOGGER = LogFactory.getLog(RptTplQueryService.class);
    /**
     * 查询报表模板属性
     */
    private static final HRBaseServiceHelper rptArea = new HRBaseServiceHelper("soehrr_rpttplarea");

    /**
     * 查询报表信息
     */
    private static final HRBaseServiceHelper soehrrRpttpl = new HRBaseServiceHelper("soehrr_rpttpl");

    /**
     * Includes entryentity fields, so each loaded template carries its entry rows with json_tag,
     * edit flag, version flag and audit time values.
     */
    private static final String rptTplFields = "id,name,number,reportclassify,periodtype,collecttype,entryentity.json_tag," +
            "entryentity.isnowedit,entryentity.isnewversion,entryentity.auditdatetime";

    /**
     * 所属周期
     */
    private static final HRBaseServiceHelper soehrrBelongperiod = new HRBaseServiceHelper("soehrr_belongperiod");

    public DynamicObject[] getRptByNumbers(List<String> numbers) {
        return soehrrRpttpl.query(rptTplFields, new QFilter[]{new QFilter("number", "in", numbers)});
    }

    /**
     * 根据报表模板主键查询报表模板
     * @param rptIds 报表模板主键
     * @return 报表模板
     */
    public DynamicObject[] queryRptTpl(List<Long> rptIds) {
        // Reads only period and version fields; name and number are not loaded here.
        return soehrrRpttpl.query("id,periodtype,belongperiod,isnewversion", new QFilter("id", "in", rptIds).toArray());
    }

    /**
     * 根据报表分类查询报表模板
     * @param classId 报表分类
     * @return 报表模板
     */
    public DynamicObject[] queryRptTplByClass(Long classId, Long orgId) {
        // 构建基础数据查询条件
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", orgId);
        // The class match is narrowed by three more conditions: the publish filter from
        // HrrQfilterUtils, enable equal to 1, and the base data filter that BaseDataServiceHelper
        // builds for orgId.
        return soehrrRpttpl.query("id,number,periodtype,modifytime,isnewversion",
                new QFilter("reportclassify", "=", classId)
                        .and(HrrQfilterUtils.isPublish()).and("enable", QCP.equals, "1")
                        .and(baseDataFilter)
                .toArray());
    }

    /**
     * 根据报表分类查询报表模板
     * @param classIds 报表分类
     * @return 报表模板
     */
    public DynamicObject[] queryRptTplByClasses(List<Long> classIds){
        return soehrrRpttpl.query(rptTplFields,new QFilter("reportclassify", "in", classIds).toArray());
    }

    /**
     * 根据报表模板主键查询报表属性区域
     * @param repTplIds 模板主键
     * @return 模板属性
     */
    public DynamicObject[] queryRptTplArea(List<Long> repTplIds, List<String> areaTypes) {
        QFilter filter = new QFilter("repentryid", "in", repTplIds);
        // When areaTypes is empty no area type condition is added, so every area of the given
        // templates is returned.
        if (!HRObjectUtils.isEmpty(areaTypes)){
            filter.and(new QFilter("areatype", "in", areaTypes));
        }
        return rptArea.query("id,reportconfid,repentryid,areapoint,areatype,analyseobject,srcareapoint", new QFilter[]{filter});
    }

    /**
     * 根据周期类型查询所属周期
     * @param id 周期类型主键
     * @return 所属周期
     */
    public DynamicObject queryBelongPeriod(Long id) {
        // The filter is on periodtype, not id, so the parameter is a period type key and queryOne
        // returns a single belong period of that type.
        return soehrrBelongperiod.queryOne("id,name,periodtype", new QFilter("periodtype", "=", id));
    }

    public Map<String, String> queryNameByNumber(List<String> numbers){
        DynamicObject[] dynamicObjects = soehrrRpttpl.queryOriginalArray("number,name", new QFilter("number", "in", numbers).toArray());
        // The capacity hint of 1 only sizes the initial map; the map still grows for any number of
        // templates.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        // With no matching templates the empty map is returned, not null.
        if (!HRArrayUtils.isEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Keys are template numbers; if two rows share a number, the later row overwrites
                // the earlier name.
                map.put(dynamicObject.getString("number"), dynamicObject.getString("name"));
            }
        }
        return map;
    }

    public Map<String, String> queryImportDataNameByNumber(List<String> numbers){
        // The rpttype condition reads as rpttype = 1 OR (rpttype = 0 AND collecttype = 0), joined
        // by AND with the number list. For example, a template with rpttype 0 and collecttype 1 is
        // left out.
        DynamicObject[] dynamicObjects = soehrrRpttpl.queryOriginalArray("number,name",
                new QFilter("number", "in", numbers).and(new QFilter("rpttype", "=", "1").or(new QFilter("rpttype", "=", "0").and("collecttype", "=", "0"))).toArray());
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects) {
                map.put(dynamicObject.getString("number"), dynamicObject.getString("name"));
            }
        }
        return map;
    }

    public Map<String, String> queryImportDataTypeByNumber(List<String> numbers){
        // Uses the same filter as queryImportDataNameByNumber, so against the same data both maps
        // have the same key set for a given numbers list.
        DynamicObject[] dynamicObjects = soehrrRpttpl.queryOriginalArray("number,name,rpttype",
                new QFilter("number", "in", numbers).and(new QFilter("rpttype", "=", "1").or(new QFilter("rpttype", "=", "0").and("collecttype", "=", "0"))).toArray());
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Values are the rpttype strings, which by the filter can only be 1 or 0.
                map.put(dynamicObject.getString("number"), dynamicObject.getString("rpttype"));
            }
        }
        return map;
    }
}
