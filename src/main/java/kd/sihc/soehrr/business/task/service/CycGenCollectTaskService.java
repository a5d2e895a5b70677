/*
 * Builds and sends reminder messages for collect tasks, using the message template stored on their
 * cyclic task. sendMsg loads the collect tasks, their fill tasks and each cyclic task's template
 * JSON, then passes every fill task to generationMessage. That method resolves the fill task's
 * recipients, fetches their contact details and system user ids, and has
 * setSendMessageListInfoForCycle build one message per enabled channel. Task-specific values are
 * first written as placeholders and substituted afterwards, and all messages are sent in one batch
 * at the end. The instance field labelVariableMap is rewritten for every message built.
 */
package kd.sihc.soehrr.business.task.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.collections.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.external.hrmp.HrmpExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.entity.cyccollecttask.MessageTemplateDO;

public class CycGenCollectTaskService {

    private static final Log LOG = LogFactory.getLog(CycGenCollectTaskService.class);

    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);

    private CollectTaskService collectTaskService = CollectTaskService.ins();

    private FillTaskQueryService fillTaskQueryService = ServiceFactory.getService(FillTaskQueryService.class);

    private static final TempManageQueryService TEMP_MANAGE_QUERY_SERVICE =
            ServiceFactory.getService(TempManageQueryService.class);

    /**
     * Employee rows are read here to turn recipient ids into persons and their names.
     */
    private static final HRBaseServiceHelper EMPLOYEE = HRBaseServiceHelper.create("hrpi_employee");

    private HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");

    /**
     * 标签和变量中英文map
     */
    private Map<String, String> labelVariableMap = Maps.newHashMap();


    /**
     * Each id must be a Long, since the cast throws ClassCastException otherwise. Ids that match
     * no stored collect task are simply absent from the query result.
     */
    public void sendMsg(List<Object> collectTaskIdList){
        //根据id查询收集任务信息
        List<Long> collectTaskIds =
                collectTaskIdList.stream().map(id -> (Long)id).collect(Collectors.toList());
        DynamicObject[] collectTaskInfo = collectTaskService.query("id,name,disunit,cyctask,starttime,endtime,reportclassify,year",
                new QFilter("id", QCP.in, collectTaskIds).toArray());

        // Maps each collect task id to its cyclic task id; on a duplicate id the first value wins.
        Map<Long, Long> idCycMap = Arrays.stream(collectTaskInfo)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject.getLong("cyctask_id"), (k1, k2) -> k1));

        //周期任务与填报任务信息
        List<Long> cycTaskIds = Arrays.stream(collectTaskInfo)
                .map(dynamicObject -> dynamicObject.getLong("cyctask_id"))
                .collect(Collectors.toList());

        List<Long> collectIdList = Arrays.stream(collectTaskInfo)
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());

        DynamicObject[] fillTaskInfoList = fillTaskQueryService.queryALlFillTasksByCollectId(collectIdList);

        // Fill tasks are grouped by their solution field, and the loop below looks these groups up
        // by collect task id. A collect task without fill tasks therefore gets an empty list.
        Map<Long, List<DynamicObject>> coIdFillInfoMap = Arrays.stream(fillTaskInfoList)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("solution"), Collectors.toList()));

        DynamicObject[] cycTaskInfo =
                cycCollService.query("id,msgcontent_tag", new QFilter("id", QCP.in, cycTaskIds).toArray());

        // Maps each cyclic task id to its msgcontent_tag, the template JSON that generationMessage
        // parses into MessageTemplateDO.
        Map<Long, String> idMsgMap = Arrays.stream(cycTaskInfo)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject.getString("msgcontent_tag"), (k1, k2) -> k1));

        List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
        List<DynamicObject> fillTaskInfo;
        String msg;

        for (DynamicObject taskInfo : collectTaskInfo) {
            fillTaskInfo = coIdFillInfoMap.getOrDefault(taskInfo.getLong("id"), Collections.emptyList());
            msg = idMsgMap.get(idCycMap.get(taskInfo.getLong("id")));

            // When a cyclic task has no stored template, nothing is sent for any collect task that
            // points to it.
            if (!HRStringUtils.isEmpty(msg)) {

                for(DynamicObject fillTask : fillTaskInfo){
                    //处理消息模板
                    generationMessage(taskInfo, fillTask, msg, messageContentDOList);
                }
            }
        }

        // Nothing is sent when no message was built, for example when every template is empty or
        // no recipient was found.
        if (messageContentDOList.size() > 0) {
            ReminderMessageService.batchSendMessage(messageContentDOList);
        }
    }

    /**
     * Parses the template JSON for one fill task and takes its recipients from recieverInfo, keyed
     * by the fill task's exeunit_id. For each employee it appends up to three messages to the
     * shared list, one for each true channel flag among email, SMS and system. It then substitutes
     * the collect task's placeholders.
     */
    private void generationMessage(DynamicObject collectTask, DynamicObject fillTask,
                                   String message, List<MessageContentDO> messageContentDOList) {

        MessageTemplateDO messageTemplateDO = JSONObject.parseObject(message, MessageTemplateDO.class);
        String emailTemplate = messageTemplateDO.getEmailContent();
        String smsTemplate = messageTemplateDO.getSmsContent();
        String sysTemplate = messageTemplateDO.getSystemContent();
        Long usesceneId = messageTemplateDO.getUsesceneId();
        String tempNumber = messageTemplateDO.getTempNumber();
        String emailTitle = messageTemplateDO.getEmailTitle();
        boolean email = messageTemplateDO.getEMAIL();
        boolean sms = messageTemplateDO.getSMS();
        boolean sys = messageTemplateDO.getSYS();
        Map<Long, List<Long>> recieverInfo = messageTemplateDO.getRecieverInfo();

        // recieverInfo maps the exeunit_id value to employee ids, and the employees found become
        // the recipients.
        List<Long> reciever =  recieverInfo.get(fillTask.getLong("exeunit_id"));

        DynamicObject[] employeeArr = EMPLOYEE.query("id,person",
                new QFilter("id", QCP.in, reciever).toArray());

        Map<Long, List<Map<String, Object>>> perContact = getPerContactInfoMap(employeeArr);
        // When no contact details come back, personIdSet is null, so getPerSysIdMap returns null
        // and every message gets system id 0.
        Set<Long> personIdSet = MapUtils.isNotEmpty(perContact) ? perContact.keySet() : null;
        Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdSet);

        for (DynamicObject employee : employeeArr) {
            //邮件
            if (email) {
                ITempManageParser emailMessageParser = new EmailMessageImpl();
                setSendMessageListInfoForCycle(emailMessageParser, employee, perSysIdMap,
                        perContact, messageContentDOList, emailTemplate, MessageChannels.EMAIL, collectTask, fillTask, usesceneId, tempNumber, emailTitle);
            }
            //短信
            if (sms) {
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                setSendMessageListInfoForCycle(otherMessageParser, employee, perSysIdMap, perContact,
                        messageContentDOList, smsTemplate, MessageChannels.SMS, collectTask, fillTask, usesceneId, tempNumber, emailTitle);
            }
            //系统消息
            if (sys) {
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                setSendMessageListInfoForCycle(otherMessageParser, employee, perSysIdMap, perContact,
                        messageContentDOList, sysTemplate, MessageChannels.MC, collectTask, fillTask, usesceneId, tempNumber, emailTitle);
            }

            //处理消息体变量
            for (MessageContentDO messageContentDO : messageContentDOList) {
                if (messageContentDO.getMessageContent().contains("{disunit}")) {
                    DynamicObject disUnit = collectTask.getDynamicObject("disunit");
                    messageContentDO.setMessageContent(messageContentDO
                            .getMessageContent().replace("{disunit}", disUnit.getString("name")));
                }

                if (messageContentDO.getMessageContent().contains("{collectName}")) {
                    messageContentDO.setMessageContent(messageContentDO
                            .getMessageContent().replace("{collectName}", collectTask.getLocaleString("name").getLocaleValue()));
                }

                if (messageContentDO.getMessageContent().contains("{mstartdate}")) {
                    String startTime = HRDateTimeUtils
                            .format(collectTask.getDate("starttime"),"yyyy-MM-dd");
                    messageContentDO.setMessageContent(messageContentDO
                            .getMessageContent().replace("{mstartdate}", startTime));
                }

                if (messageContentDO.getMessageContent().contains("{menddate}")) {
                    String endTime = HRDateTimeUtils
                            .format(collectTask.getDate("endtime"),"yyyy-MM-dd");
                    messageContentDO.setMessageContent(messageContentDO
                            .getMessageContent().replace("{menddate}", endTime));
                }

                if (messageContentDO.getMessageContent().contains("{belongyear}")) {
                    // The year is inserted as stored on the collect task, with no formatting.
                    String year = collectTask.getString("year");
                    messageContentDO.setMessageContent(messageContentDO
                            .getMessageContent().replace("{belongyear}", year));
                }
            }
        }

    }

    /**
     * 设置返回结果
     */
    private void setSendMessageListInfoForCycle(ITempManageParser messageParser,
                                                DynamicObject employee,
                                                Map<Long, Long> perSysIdMap,
                                                Map<Long, List<Map<String, Object>>> perContact,
                                                List<MessageContentDO> messageContentDOList,
                                                String template,
                                                MessageChannels mesChannel,
                                                DynamicObject collectTask,
                                                DynamicObject fillTask,
                                                Long usesceneId,
                                                String tempNumber,
                                                String emailTitle) {
        Object perName = employee.get("person.name");
        //消息体变量处理
        Map<String, Object> customParams = getPreviewNeedMapForCycle(perName, collectTask, emailTitle);
        // The label map is rebuilt from the use scene's template variables for every message and
        // stored in the field before the parser uses it.
        labelVariableMap = constructLabelVariablesMap(usesceneId);
        // customParams supplies placeholder strings such as "{disunit}" as variable values, and
        // generationMessage replaces these after the content is built.
        String content = messageParser.parseMessage(template, customParams, labelVariableMap, null);

        // Only the first contact entry of a person supplies the phone and business email; a person
        // with no contact entry gets null for both.
        Object phone = perContact.get(employee.getLong("person.id")) != null
                ? perContact.get(employee.getLong("person.id")).get(0).get("phone") : null;
        Object busEmail = perContact.get(employee.getLong("person.id")) != null
                ? perContact.get(employee.getLong("person.id")).get(0).get("busemail") : null;
        // A null map gives system id 0, while a person missing from a non-null map gives null.
        Long sysId = perSysIdMap != null ? perSysIdMap.get(employee.getLong("person.id"))
                : Long.valueOf(0L);
        // The system title is the person's name followed by a localized suffix.
        String systemTitle = perName
                + ResManager.loadKDString("的数据填报任务通知", "MsgSendPlugin_21",
                "sihc-soehrr-formplugin", new Object[0]);

        //设置返回结果
        MessageContentDO messageContentDO = new MessageContentDO();
        messageContentDO.setBoType("soehrr_filltask");
        messageContentDO.setMessageChannel(mesChannel);
        messageContentDO.setEmailTitle(emailTitle);
        messageContentDO.setMessageContent(content);
        // Each message is linked to exactly one fill task id as its business object.
        messageContentDO.setBusObjId(Collections.singletonList(fillTask.getLong("id")));
        messageContentDO.setReceiverEmail(busEmail != null ? busEmail.toString() : null);
        messageContentDO.setReceiverPhone(phone != null ? phone.toString() : null);
        messageContentDO.setSystemId(sysId);
        messageContentDO.setSystemTitle(systemTitle);
        //增加模板编号
        customParams.put("templatenumber", tempNumber);
        messageContentDO.setCustomParams(customParams);
        messageContentDOList.add(messageContentDO);
    }

    /**
     * Queries contact details for the employees' persons through HrmpExternalService and keys the
     * "hrpi_percontact" part of the answer by person id.
     */
    private Map<Long, List<Map<String, Object>>> getPerContactInfoMap(DynamicObject[] employeeArr) {
        List<String> perIdList = Arrays.stream(employeeArr)
                .map(employee -> employee.get("person.id") != null
                        ? employee.getString("person.id") : null)
                .collect(Collectors.toList());
        // Employees without a person id are dropped before the query.
        perIdList.removeAll(Collections.singleton(null));

        Map<String, Object> param = new HashMap<>(3);
        // The request asks for search type "003", with person ids as the identifiers.
        param.put("searchType", Lists.newArrayList("003"));
        param.put("identifyIdType", "PERID");
        param.put("identifyId", perIdList);

        Map<String, Map<String, Object>> employeeInfo
                = HrmpExternalService.queryEmployeeInfo(param);

        return getTargetResult(employeeInfo, "hrpi_percontact");
    }

    /**
     * Turns a map from person id strings to result sections into a map from person id to the rows
     * of the named section. Null or empty input gives an empty map, and persons whose whole entry
     * or section is null are skipped. A non-numeric key makes Long.parseLong throw.
     */
    public Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result,
                                                                String targetName) {
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }

        Map<Long, List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        result.forEach((personIdStr, map) -> {
            if (null == map) {
                return;
            }
            Long personId = Long.parseLong(personIdStr);
            Object target = map.get(targetName);
            if (null == target) {
                return;
            }
            // The round trip through JSON converts the section, whatever its shape, into an
            // ArrayList of maps.
            List<Map<String, Object>> targetMapList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(target), ArrayList.class);
            targetResultMap.put(personId, targetMapList);
        });

        return targetResultMap;
    }

    /**
     * Maps person ids to system user ids, taken from the "user" entry of the "data" part of
     * HrmpExternalService's result. A null set returns null, and persons without user data are
     * left out, so lookups for them give null.
     */
    private Map<Long, Long> getPerSysIdMap(Set<Long> personIdSet) {
        if(personIdSet != null){
            Map<Long, Long> perSysMap = new HashMap<>(personIdSet.size());
            List<Long> pIds = new ArrayList<>(personIdSet);
            Map<String, List<Long>> idMaps = new HashMap<>(16);
            idMaps.put("person", pIds);
            Map<String, Map<Long, Map<String, Long>>> userMap
                    = HrmpExternalService.getUserIdByPersonInfo(idMaps);
            Map<Long, Map<String, Long>> userInfoMap = userMap.get("data");
            for (Long pId : pIds) {
                if (userInfoMap != null) {
                    Map<String, Long> personInfoMap = userInfoMap.get(pId);
                    if (personInfoMap != null) {
                        Long userId = personInfoMap.get("user");
                        perSysMap.put(pId, userId);
                    }
                }
            }
            return perSysMap;
        }
        return null;
    }

    /**
     * 构建标签和变量的map
     */
    private Map<String, String> constructLabelVariablesMap(Long useSceneId) {
        // Keys are the variables' fieldname values and values are their name; when a field name
        // repeats, the last entry wins.
        DynamicObject[] tempVariables = TEMP_MANAGE_QUERY_SERVICE.getTempVariables(useSceneId);
        Map<String, String> map = new HashMap<>(tempVariables.length);
        for (DynamicObject tempVariable : tempVariables) {
            map.put(tempVariable.getString("fieldname"),tempVariable.getString("name"));
        }
        return map;
    }

    /**
     * 为拿到的员工id补充变量
     * @param perName：员工名称
     * @param emailTitle：邮件主题
     */
    private Map<String, Object> getPreviewNeedMapForCycle(Object perName,
                                                  DynamicObject collectTask,
                                                  String emailTitle) {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("replaceVar", "1");
        customParams.put("emailtheme", emailTitle);
        customParams.put("notifiername", perName);

        //变量占位，后续替换
        customParams.put("disunit","{disunit}");
        customParams.put("colltaskname","{collectName}");
        customParams.put("starttime","{mstartdate}");
        customParams.put("endtime","{menddate}");
        customParams.put("year","{belongyear}");

        // reportclassify is filled directly with the classification's name, so it needs no later
        // substitution.
        customParams.put("reportclassify",collectTask.getDynamicObject("reportclassify").getString("name"));

        return customParams;
    }

    /**
     * Returns only the enable field for the given admin org ids, read from haos_adminorghr.
     */
    public DynamicObject[] queryAdminOrgIsEnable(Collection<Long> adminOrgIds) {
        return adminOrgHelper.query("enable", new QFilter[]{new QFilter("id", QCP.in, adminOrgIds)});
    }
}
