/*
 * Reads analysis-object metadata for the form helper. It returns query fields chosen by complex
 * type and value type, grouped by complex type, and group fields with their item collections keyed
 * by group field id. Single lookups by primary key are offered for query fields and calculated
 * fields. Callers reach the one shared instance through ins(), and the entity helpers it holds are
 * reused on every call.
 */
package kd.sihc.soehrr.business.domain.autogetnum;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.hrreport.FieldComplexTypes;

public class HrAnalyseObjService {
    private static final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield"); // 查询字段
    private HRBaseServiceHelper calculateFieldHelper = new HRBaseServiceHelper("hrptmc_calculatefield"); // 计算字段
    private static final HRBaseServiceHelper groupFieldHelper = new HRBaseServiceHelper("hrptmc_anobjgroupfield"); // 分组字段
    private static final Log LOG = LogFactory.getLog(HrAnalyseObjService.class);

    /**
     * Builds one condition per requested type and OR-s them together. The result maps each complex
     * type that has at least one matching field to those fields.
     */
    public Map<String, List<DynamicObject>> fetchQueryFieldByType(long analyseObjId,
                                                                  List<FieldComplexTypes> fieldComplexTypes) {

        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        for (FieldComplexTypes fieldComplexType : fieldComplexTypes) {
            QFilter analyseObjFilter = new QFilter("anobj", "=", analyseObjId);
            // An empty complex type or empty value-type list drops that condition, so such a type
            // restricts only by analysis object.
            if (HRStringUtils.isNotEmpty(fieldComplexType.getComplexType())) {
                analyseObjFilter.and(new QFilter("complextype", "=", fieldComplexType.getComplexType()));
            }
            if (!fieldComplexType.getFieldTypes().isEmpty()) {
                analyseObjFilter.and(new QFilter("valuetype", "in", fieldComplexType.getFieldTypes()));
            }
            // Only the first condition is put in the list, and each later one is OR-ed onto it.
            // With two types, the query therefore gets a single filter of the form (anobj and type
            // A) or (anobj and type B).
            if (HRCollUtil.isEmpty(qFilters)) {
                qFilters.add(analyseObjFilter);
            } else {
                QFilter lastQFilter = qFilters.get(qFilters.size() - 1);
                lastQFilter.or(analyseObjFilter);
            }
        }
        DynamicObject[] queryFields = queryFieldHelper.query("complextype,valuetype,fieldalias,fieldname",
            qFilters.toArray(new QFilter[0]));
        Map<String, List<DynamicObject>> complexTypeMap = Arrays.stream(queryFields)
            .collect(Collectors.groupingBy(qf -> qf.getString("complextype")));
        return complexTypeMap;
    }

    /**
     * Loads the full group field objects of the analysis object and maps each group field id to
     * its "group" entry collection, which holds the group's items.
     */
    public Map<Long, DynamicObjectCollection> fetchGroupItemByAnObj(long anObjId) {
        QFilter analyseObjFilter = new QFilter("anobj", "=", anObjId);
        DynamicObject[] groupFields = groupFieldHelper.loadDynamicObjectArray(analyseObjFilter.toArray());
        Map<Long, DynamicObjectCollection> groupMapItems = Maps.newHashMapWithExpectedSize(groupFields.length);
        for (DynamicObject groupField : groupFields) {
            long grId = groupField.getLong("id");
            DynamicObjectCollection groupItems = groupField.getDynamicObjectCollection("group");
            groupMapItems.put(grId, groupItems);
        }
        return groupMapItems;
    }

    public DynamicObject getQueryFieldById(Object primaryKey) {
        return queryFieldHelper.queryOne(primaryKey);
    }

    public DynamicObject getCalculateFieldById(Object primaryKey) {
        return calculateFieldHelper.queryOne(primaryKey);
    }

    /**
     * Holder class: INSTANCE is created when ins() first touches this class, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class Instance {
        private static final HrAnalyseObjService INSTANCE = new HrAnalyseObjService();
    }

    public static HrAnalyseObjService ins() {
        return Instance.INSTANCE;
    }

}
