/*
 * Runs as a scheduled job that turns due date windows of enabled cyclic collect tasks into
 * published collect tasks. execute loads the unfinished soehrr_querydisdate entries whose window
 * contains the execute date, and merges them per cyclic task into EnableCollectTask items, one per
 * start, end and belong year. It then checks existing reports to set each item's gen status (0
 * nothing left to fill, 1 partly, 2 fully) and trims the template org lists. Inside one
 * transaction it builds, publishes and records the collect tasks. Afterwards it marks the entries
 * done and copies the cyclic task attachments onto each created task.
 */
package kd.sihc.soehrr.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.task.service.CycGenCollectTaskService;
import kd.sihc.soehrr.common.entity.cyccollecttask.CollectRptTplOrgs;
import kd.sihc.soehrr.common.entity.cyccollecttask.EnableCollectTask;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

import org.apache.commons.lang3.tuple.Pair;

public class CycGenCollectTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(CycGenCollectTask.class);

    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);
    private CollectTaskFormService collectTaskFormService = ServiceFactory.getService(CollectTaskFormService.class);
    /**
     * Dispatch-date entries: read by queryInDateEntries and saved back with isdone set once the
     * run succeeds.
     */
    private HRBaseServiceHelper queryDisDateEntryHelper = HRBaseServiceHelper.create("soehrr_querydisdate");
    /**
     * One auto collection record per generated window, whatever its gen status, is written through
     * this helper.
     */
    private HRBaseServiceHelper autoCollRecordHelper = HRBaseServiceHelper.create("soehrr_autocollrecord");
    private CollectTaskService collectTaskService = CollectTaskService.ins();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // executeDate is expected as "yyyy-MM-dd HH:mm:ss"; on a parse error it is only logged and
        // the current time stays in use.
        String paramDateStr = (String) param.get("executeDate");
        String cycCollectTaskIdStr = (String) param.get("cycCollectTaskId");
        Date executeDate = new Date();
        if(HRStringUtils.isNotEmpty(paramDateStr)) {
            try {
                executeDate = HRDateTimeUtils.parseDate(paramDateStr, "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException ex) {
                LOG.error("CycGenCollectTask parse dateStr is error", ex);
            }
        }
        // A zero id means the query below is not narrowed to one cyclic task, so the due entries
        // of every cyclic task are taken.
        long cycCollectTaskId = 0;
        if(HRStringUtils.isNotEmpty(cycCollectTaskIdStr)) {
            cycCollectTaskId = Long.parseLong(cycCollectTaskIdStr);
        }
        DynamicObject[] queryTaskEntries = this.queryInDateEntries(executeDate, cycCollectTaskId);
        if (HRArrayUtils.isEmpty(queryTaskEntries)) {
            LOG.info("CycGenCollectTask.execute queryTaskEntries is null");
            return;
        }

        // Entries whose cyclic task is not found as enabled produce no item, so this can be empty
        // even when entries were found.
        List<EnableCollectTask> enableCollectTasks = convertCanGenCycCollectTasks(queryTaskEntries);
        LOG.info("CycGenCollectTask.execute collectTask size = {}, datas is {}", enableCollectTasks.size(), enableCollectTasks);
        if(HRCollUtil.isEmpty(enableCollectTasks)) {
            LOG.info("CycGenCollectTask.execute enableCollectTasks is null");
            return;
        }
        // Must run before generation: it sets each item's gen status and removes the template orgs
        // that already have reports, and generation reads both.
        this.checkCanGenFillTask(enableCollectTasks);

        List<Pair<DynamicObject,EnableCollectTask>> collectTaskPairCycTask;
        // Generation and the save of auto records share one required transaction; any throwable
        // marks it for rollback and is rethrown, so execute stops and the entries below stay
        // undone for a later run.
        try (TXHandle txHandle = TX.required()) {
            try {
                collectTaskPairCycTask = this.genCollectTaskByCycTask(enableCollectTasks);
            } catch (Throwable th) {
                txHandle.markRollback();
                throw th;
            }
        }

        // Every loaded entry is marked done, including those whose cyclic task was not enabled, so
        // none is queried again by the filter on isdone.
        for (DynamicObject queryTaskEntry : queryTaskEntries) {
            queryTaskEntry.set("isdone", "1");
        }
        queryDisDateEntryHelper.save(queryTaskEntries);
        LOG.info("CycGenCollectTask.execute genCollectTask is done....");
        // Attachments are copied only after the transaction block has closed.
        this.addAutoRecordAndFile(collectTaskPairCycTask);
    }

    /**
     * For each item a new collect task gets a number and name. Items with status 0 only get an
     * auto record. The others are filled from the cyclic task, published one by one and returned
     * as pairs with their item. A failed publish sets the item's status to 0 and stores the error.
     */
    private List<Pair<DynamicObject,EnableCollectTask>> genCollectTaskByCycTask(List<EnableCollectTask> enableCollectTasks) {
        List<Pair<DynamicObject,EnableCollectTask>> collectTaskPairCycTask = Lists.newArrayListWithExpectedSize(enableCollectTasks.size());
        List<DynamicObject> autoCollRecords = Lists.newArrayListWithExpectedSize(enableCollectTasks.size());
        for (EnableCollectTask enableCollectTask : enableCollectTasks) {
            int genStatus = enableCollectTask.getGenStatus();
            DynamicObject collectTask = this.collectTaskService.generateEmptyDynamicObject();

            List<CollectRptTplOrgs> rptTplMapOrgs = enableCollectTask.getRptTplMapOrgs();
            DynamicObject cycTask = enableCollectTask.getCycCollectTask();
            List<String> rptTplNames = rptTplMapOrgs.stream().map(ro -> ro.getRptTpl().getString("name")).collect(Collectors.toList());
            LOG.info("CycGenCollectTask.genCollectTaskByCycTask genStatus = {} , cycCollectTaskName = {} , rptTplNames = {}", genStatus, cycTask.getString("name"), rptTplNames);
            String collectTaskNumber;
            String genCollectTaskName;
            // With a code rule for soehrr_collecttask, status 0 takes the number from getNumber
            // and other statuses from readNumber. The name is that number with each "DCT" replaced
            // by the cyclic task name, so number "DCT0001" for a task named "Q" gives "Q0001".
            boolean exist = CodeRuleServiceHelper.isExist("soehrr_collecttask", collectTask, null);
            if (exist) {
                if (genStatus == 0) {
                    collectTaskNumber = CodeRuleServiceHelper.getNumber("soehrr_collecttask", collectTask, null);
                } else {
                    collectTaskNumber = CodeRuleServiceHelper.readNumber("soehrr_collecttask", collectTask, null);
                }
                genCollectTaskName = collectTaskNumber.replaceAll("DCT", cycTask.getString("name"));
            } else {
                // Without a code rule, the number is the cyclic task number plus "-", today's date
                // as yyyy-MM-dd, "-" and three random characters. The name is built the same way
                // from the task name, with its own random call, so the two suffixes can differ.
                String suffix = "-" + HRDateTimeUtils.format(new Date(), "yyyy-MM-dd") + "-" + SoehrrCommonUtils.genThreeRandom();
                collectTaskNumber = cycTask.getString("number") + suffix;
                genCollectTaskName = cycTask.getString("name") + "-" + HRDateTimeUtils.format(new Date(), "yyyy-MM-dd") + "-" + SoehrrCommonUtils.genThreeRandom();
            }
            collectTask.set("number", collectTaskNumber);
            collectTask.set("name", genCollectTaskName);

            // Status 0 means every fill unit already has a report for this window, so nothing is
            // published and only the record is written.
            if (genStatus == 0) {
                autoCollRecords.add(this.genAutoPubCollectRecord(enableCollectTask, collectTask));
                continue;
            }
            DynamicObjectCollection taskConfs = cycTask.getDynamicObjectCollection("taskfillobjs");
            collectTask.set("org", cycTask.getDynamicObject("org"));
            collectTask.set("disunit", cycTask.getDynamicObject("disunit"));
            collectTask.set("reportclassify", cycTask.getDynamicObject("reportclassify"));
            collectTask.set("year", enableCollectTask.getBelongYear());
            collectTask.set("starttime", enableCollectTask.getFillStartDate());
            collectTask.set("endtime", enableCollectTask.getFillEndDate());
            collectTask.set("desc", cycTask.getString("description"));
            collectTask.set("tasksource", "1");
            collectTask.set("cyctask", enableCollectTask.getCycCollectTask());
            collectTask.set("ismsg", "0");
            collectTask.set("creator", 1L);
            collectTask.set("modifier", 1L);
            collectTask.set("status", "A");

            // Execute units come from the distinct fill units of all rows configured on the cyclic
            // task, not from the per-template org lists trimmed by checkCanGenFillTask.
            DynamicObjectCollection fillUnits = this.filterFillUnit(taskConfs);
            DynamicObjectCollection exeUnits = collectTask.getDynamicObjectCollection("exeunits");
            exeUnits.clear();
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (DynamicObject fillUnit : fillUnits) {
                DynamicObject exeUnit = exeUnits.addNew();
                exeUnit.set("fbasedataid", fillUnit);
                collection.add(exeUnit);
            }
            collectTask.set("exeunits", collection);

            // Adds one fill-object row per template still left on the item, each with its
            // remaining admin orgs.
            DynamicObjectCollection taskFillObjects = collectTask.getDynamicObjectCollection("taskfillobjs");
            this.setFillTaskEntry(taskFillObjects, enableCollectTask);
            collectTask.set("ifinform", "1");
            collectTask.set("starttime", enableCollectTask.getFillStartDate());
            collectTask.set("endtime", enableCollectTask.getFillEndDate());

            collectTaskPairCycTask.add(Pair.of(collectTask, enableCollectTask));

            // The publish operation is called with skipCheckDataPermission set to true.
            OperateOption option = OperateOption.create();
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            OperationResult operationResult = OperationServiceHelper.executeOperate("publish", "soehrr_collecttask",
                    new DynamicObject[]{collectTask}, option);
            // Only the first error or validation message is kept, or the general message when there
            // is none. Status 0 makes the auto record written below show this task as not generated.
            if (!operationResult.isSuccess()) {
                String errMsg = operationResult.getAllErrorOrValidateInfo().isEmpty() ? operationResult.getMessage()
                        : operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
                enableCollectTask.setErrorMsg(errMsg);
                enableCollectTask.setGenStatus(0);
                LOG.error("CycGenCollectTask.genCollectTaskByCycTask has error {}", operationResult.getMessage());
            } else {
                // The message is sent only for successful publishes; an error while sending is
                // logged and does not change the item's status.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                try {
                    CycGenCollectTaskService cycGenCollectTaskService = new CycGenCollectTaskService();
                    cycGenCollectTaskService.sendMsg(successPkIds);
                } catch (Exception ex) {
                    LOG.info("CycGenCollectTask.sendMsg has error,", ex);
                }
            }
        }

        // Records for published items are built after the loop so they carry the status and error
        // set by the publish result.
        for(Pair<DynamicObject,EnableCollectTask> taskPair : collectTaskPairCycTask){
            EnableCollectTask enableCollectTask = taskPair.getRight();
            DynamicObject collectTask = taskPair.getLeft();
            autoCollRecords.add(this.genAutoPubCollectRecord(enableCollectTask, collectTask));
        }
        // Records for status 0 items and for publish attempts are saved together in one call.
        autoCollRecordHelper.save(autoCollRecords.toArray(new DynamicObject[0]));
        return collectTaskPairCycTask;
    }

    /**
     * Copies the cyclic task's attachments to each created task. Pairs whose task is empty, or
     * whose status became 0 after a failed publish, are skipped.
     */
    private void addAutoRecordAndFile(List<Pair<DynamicObject,EnableCollectTask>> collectTaskPairCycTask) {
        if(HRCollUtil.isEmpty(collectTaskPairCycTask)){
            return;
        }

        for(Pair<DynamicObject,EnableCollectTask> taskPair : collectTaskPairCycTask){
            EnableCollectTask enableCollectTask = taskPair.getRight();
            DynamicObject collectTask = taskPair.getLeft();
            if(HRObjectUtils.isEmpty(collectTask) || enableCollectTask.getGenStatus() == 0){
                continue;
            }
            this.copyFile(enableCollectTask.getCycCollectTask(), collectTask);
        }

    }

    /**
     * For each template the item still holds, adds a row with the template, its admin orgs as fill
     * units, and the period type taken from the template. It also sets the item's belong period
     * and data range, plus the id of the newest version entry that RptTplService returns for the
     * template.
     */
    private void setFillTaskEntry(DynamicObjectCollection taskFillObjects, EnableCollectTask enableCollectTask) {
        List<CollectRptTplOrgs> rptTplMapOrgs = enableCollectTask.getRptTplMapOrgs();
        for (CollectRptTplOrgs rptTplMapOrg : rptTplMapOrgs) {
            DynamicObject taskFillEntry = new DynamicObject(taskFillObjects.getDynamicObjectType());
            DynamicObject rptTpl = rptTplMapOrg.getRptTpl();
            taskFillEntry.set("rpttpl", rptTpl);
            DynamicObjectCollection fillUnits = taskFillEntry.getDynamicObjectCollection("fillunits");
            fillUnits.clear();
            List<DynamicObject> adminOrgList = rptTplMapOrg.getAdminOrgList();
            adminOrgList.forEach(adminOrg -> {
                DynamicObject fillUnit = fillUnits.addNew();
                fillUnit.set("fbasedataid", adminOrg);
            });
            taskFillEntry.set("periodtype", rptTpl.getDynamicObject("periodtype"));
            taskFillEntry.set("belongperiod", rptTplMapOrg.getBelongPeriod());
            taskFillEntry.set("datastarttime", rptTplMapOrg.getDataStartTime());
            taskFillEntry.set("dataendtime", rptTplMapOrg.getDataEndTime());
            taskFillEntry.set("repentryid", RptTplService.getInstance().getNewVersionEntry(rptTpl).getLong("id"));
            taskFillObjects.add(taskFillEntry);
        }
    }

    /**
     * The record holds the gen status, the cyclic task's primary key and the task's name and
     * number. The item's error message goes into the description only when one is set.
     */
    private DynamicObject genAutoPubCollectRecord(EnableCollectTask enableCollectTask, DynamicObject collectTask) {
        DynamicObject autoCollRecord = this.autoCollRecordHelper.generateEmptyDynamicObject();
        int genStatus = enableCollectTask.getGenStatus();
        autoCollRecord.set("genstatus", genStatus);
        autoCollRecord.set("cyctask", enableCollectTask.getCycCollectTask().getPkValue());
        autoCollRecord.set("name", collectTask.getString("name"));
        autoCollRecord.set("number", collectTask.getString("number"));
        String errorMsg = enableCollectTask.getErrorMsg();
        if (HRStringUtils.isNotEmpty(errorMsg)) {
            autoCollRecord.set("description", errorMsg);
        }
        return autoCollRecord;
    }

    /**
     * Removes duplicate fill units across all rows by fbasedataid_id and keeps the first row seen
     * for each id. Rows [A,B] and [B,C] give A, B and C once each. Output order follows HashSet
     * iteration, not configuration order, and an empty input gives an empty collection.
     */
    public DynamicObjectCollection filterFillUnit(DynamicObjectCollection taskSettingEntry) {
        List<DynamicObject> invokeUnits = Lists.newArrayListWithExpectedSize(taskSettingEntry.size());
        Set<Long> invokeUnitIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : taskSettingEntry) {
            DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
            for (DynamicObject fillUnit : fillUnits) {
                invokeUnits.add(fillUnit);
                invokeUnitIds.add(fillUnit.getLong("fbasedataid_id"));
            }
        }
        // Duplicate ids keep the first fill-unit row; the map is only used to turn each id back
        // into its referenced object.
        Map<Long, DynamicObject> idInfoMap = invokeUnits.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("fbasedataid_id"), dynamicObject -> dynamicObject, (k1, k2) -> k1));
        DynamicObjectCollection distinctFillUnits = new DynamicObjectCollection();
        invokeUnitIds.forEach(obj -> distinctFillUnits.add(idInfoMap.get(obj).getDynamicObject("fbasedataid")));
        return distinctFillUnits;
    }

    /**
     * Gathers fill unit ids, years, template ids and belong period ids across all items and
     * queries existing reports once. Because the union can match reports that mix values from
     * different items, setGenStatusByReport checks the template, year and period again per item.
     */
    private void checkCanGenFillTask(List<EnableCollectTask> enableCollectTasks) {
        Set<Long> allFillUnits = Sets.newHashSetWithExpectedSize(16);
        Set<String> years = Sets.newHashSetWithExpectedSize(16);
        Set<Long> rptTplIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> belongPeriods = Sets.newHashSetWithExpectedSize(16);

        for (EnableCollectTask enableCollectTask : enableCollectTasks) {
            DynamicObject cycTask = enableCollectTask.getCycCollectTask();
            DynamicObjectCollection taskConfs = cycTask.getDynamicObjectCollection("taskfillobjs");
            DynamicObjectCollection fillUnits = this.filterFillUnit(taskConfs);
            allFillUnits.addAll(fillUnits.stream().map(unit -> unit.getLong("id")).collect(Collectors.toList()));
            years.add(enableCollectTask.getBelongYear());
            List<Long> rtIds = enableCollectTask.getRptTplMapOrgs().stream().map(CollectRptTplOrgs::getRptTplId).collect(Collectors.toList());
            rptTplIds.addAll(rtIds);
            List<Long> belongPeriodIds = enableCollectTask.getRptTplMapOrgs().stream()
                    .map(rptTplOrg -> rptTplOrg.getBelongPeriod().getLong("id")).collect(Collectors.toList());
            belongPeriods.addAll(belongPeriodIds);
        }

        List<Pair<DynamicObject, DynamicObject>> reportMapFills = ReportService.ins()
                .queryByFillUnits(allFillUnits, years, rptTplIds, belongPeriods);
        for (EnableCollectTask enableCollectTask : enableCollectTasks) {
            List<CollectRptTplOrgs> rptTplMapOrgs = enableCollectTask.getRptTplMapOrgs();
            setGenStatusByReport(enableCollectTask, rptTplMapOrgs, reportMapFills);
        }

    }

    /**
     * Starts from allFillTaskSize and takes one off for each report whose template, year, period
     * and execute unit match this item, removing that unit from the template's org list. A result
     * of 0 gives status 0, no change gives 2, anything else 1. Starting at 3 with one match leaves
     * 2, so the status is 1.
     */
    private void setGenStatusByReport(EnableCollectTask enableCollectTask, List<CollectRptTplOrgs> rptTplMapOrgs, List<Pair<DynamicObject, DynamicObject>> reportMapFills) {
        int allFillTaskSize = enableCollectTask.allFillTaskSize();
        int initialFillTaskSize = allFillTaskSize;

        for (Pair<DynamicObject, DynamicObject> reportMapFill : reportMapFills) {
            DynamicObject report = reportMapFill.getLeft();
            long exeUnit = report.getDynamicObject("exeunit").getLong("id");
            long repRptTplId = report.getDynamicObject("rpttpl").getLong("id");

            // Reports for templates not in this task, or for templates removed earlier in this
            // loop, or of another year or belong period than this window, are skipped.
            CollectRptTplOrgs rptTplOrg = this.getRptTplOrg(repRptTplId, rptTplMapOrgs);
            if (Objects.isNull(rptTplOrg) || !HRStringUtils.equals(report.getString("year"), enableCollectTask.getBelongYear())
                    || report.getLong("belongperiod.id") != rptTplOrg.getBelongPeriod().getLong("id")) {
                continue;
            }
            List<DynamicObject> fillUnits = rptTplOrg.getAdminOrgList();
            List<Long> confOrgIds = fillUnits.stream().map(fu -> fu.getLong("id")).collect(Collectors.toList());
            // The unit is removed as soon as it matches, so a second report for the same unit and
            // template no longer counts.
            if (confOrgIds.contains(exeUnit)) {
                allFillTaskSize--;
                fillUnits.removeIf(org -> org.getLong("id") == exeUnit);
                // The partial-duplicate message is set only when no message exists yet, so an
                // earlier message is kept.
                if (HRStringUtils.isEmpty(enableCollectTask.getErrorMsg())) {
                    String msg = ResManager.loadKDString("\u90e8\u5206\u62a5\u8868\u5b58\u5728\u76f8\u540c\u586b\u62a5\u62a5\u8868\u6570\u636e", "CycGenCollectTask_0", "sihc-soehrr-business", new Object[0]);
                    enableCollectTask.setErrorMsg(msg);
                }
                // Once a template has no orgs left it is dropped from the item, and the message is
                // replaced. Later reports for that template then find no org entry and are
                // skipped.
                if (fillUnits.isEmpty()) {
                    enableCollectTask.getRptTplMapOrgs().removeIf(collectRptTplOrgs -> collectRptTplOrgs.getRptTplId() == repRptTplId);
                    enableCollectTask.setErrorMsg(ResManager.loadKDString("\u6240\u6709\u4efb\u52a1\u914d\u7f6e\u4e2d\u7684\u62a5\u8868\u5747\u5b58\u5728\u76f8\u540c\u586b\u62a5\u62a5\u8868\u6570\u636e", "CycGenCollectTask_1", "sihc-soehrr-business", new Object[0]));
                }
            }
        }

        int cycTaskStatus;
        if (allFillTaskSize == 0) {
            cycTaskStatus = 0;
        } else if (allFillTaskSize == initialFillTaskSize) {
            cycTaskStatus = 2;
        } else {
            cycTaskStatus = 1;
        }
        enableCollectTask.setGenStatus(cycTaskStatus);
    }

    /**
     * Linear search: returns the first entry with the template id, or null when none matches.
     */
    private CollectRptTplOrgs getRptTplOrg(long repRptTplId, List<CollectRptTplOrgs> rptTplMapOrgs) {
        for (CollectRptTplOrgs rptTplMapOrg : rptTplMapOrgs) {
            if (rptTplMapOrg.getRptTplId() == repRptTplId) {
                return rptTplMapOrg;
            }
        }
        return null;
    }

    /**
     * Reads the cyclic task's attachments from the attachmentpanelap panel and uploads them to the
     * same panel of the collect task, found by its id. Before upload each one gets visible "1001",
     * lastModified turned from Timestamp into epoch milliseconds, and its url turned into a path
     * by the form service. An empty list uploads nothing.
     */
    private void copyFile(DynamicObject cycTask, DynamicObject collectTask) {
        List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments(cycTask.getDynamicObjectType().getName(),
                Long.valueOf(cycTask.getLong("id")), "attachmentpanelap", false);
        if (!attachmentDatas.isEmpty()) {
            for (Map<String, Object> attachmentMap : attachmentDatas) {
                attachmentMap.put("visible", "1001");
                Timestamp lastModified = (Timestamp) attachmentMap.get("lastModified");
                attachmentMap.put("lastModified", lastModified.getTime());
                attachmentMap.put("url", collectTaskFormService.getPathfromDownloadUrl(String.valueOf(attachmentMap.get("url"))));
            }
            AttachmentServiceHelper.upload("soehrr_collecttask", collectTask.getLong("id"), "attachmentpanelap", attachmentDatas);
        }
    }

    /**
     * Groups the entries by cid and loads the enabled cyclic tasks with those ids. Within each
     * task, entries with the same start, end and belong year merge into one EnableCollectTask
     * through setRptOrgByTask. For example, start 100 ms, end 200 ms and belongyear 9 give key
     * "100_200_9".
     */
    private List<EnableCollectTask> convertCanGenCycCollectTasks(DynamicObject[] queryTaskEntries) {
        Map<Long, List<DynamicObject>> cycTaskGroups = Arrays.stream(queryTaskEntries)
                .collect(Collectors.groupingBy(qt -> qt.getLong("cid")));
        QFilter qFilter = new QFilter("id", "in", cycTaskGroups.keySet()).and(HrrQfilterUtils.enable());
        DynamicObject[] cycCollectTasks = cycCollService.query("name,number,org,disunit,reportclassify,rpttpl,fillunits,description,ismsg",
                qFilter.toArray());
        Map<Long, DynamicObject> idMapTask = Arrays.stream(cycCollectTasks)
                .collect(Collectors.toMap(cct -> cct.getLong("id"), cct -> cct, (k1, k2) -> k2));

        List<EnableCollectTask> result = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, DynamicObject> entry : idMapTask.entrySet()) {
            // The merge map is created per cyclic task, so windows of different tasks never merge
            // even when their dates match.
            Map<String, EnableCollectTask> sameStartEndMemo = Maps.newHashMapWithExpectedSize(16);
            Long cycCollectTaskId = entry.getKey();
            DynamicObject cycCollectTask = entry.getValue();
            List<DynamicObject> disDateEntries = cycTaskGroups.get(cycCollectTaskId);
            DynamicObjectCollection taskConfList = cycCollectTask.getDynamicObjectCollection("taskfillobjs");
            if (HRCollUtil.isEmpty(disDateEntries)) {
                continue;
            }

            for (DynamicObject dateEntry : disDateEntries) {
                Date startDate = dateEntry.getDate("startdateval");
                Date endDate = dateEntry.getDate("enddateval");
                int belongYear = dateEntry.getInt("belongyear");
                String memoKey = startDate.getTime() + "_" + endDate.getTime() + "_" + belongYear;
                if (sameStartEndMemo.containsKey(memoKey)) {
                    EnableCollectTask enableCollectTask = sameStartEndMemo.get(memoKey);
                    enableCollectTask.setRptOrgByTask(taskConfList, dateEntry);
                    continue;
                }

                EnableCollectTask enableCollectTask = new EnableCollectTask();
                sameStartEndMemo.put(memoKey, enableCollectTask);
                enableCollectTask.setCycCollectTask(cycCollectTask);
                enableCollectTask.setFillStartDate(startDate);
                enableCollectTask.setFillEndDate(endDate);
                // The belong year is stored as a string read from the same field that the key
                // reads as an int.
                enableCollectTask.setBelongYear(dateEntry.getString("belongyear"));
                enableCollectTask.setRptOrgByTask(taskConfList, dateEntry);
            }
            result.addAll(sameStartEndMemo.values());
        }
        return result;
    }

    /**
     * Matches entries whose window contains the execute date, from startdateval inclusive to
     * enddateval exclusive, with isdone "0", and only for the given cid when it is non-zero.
     */
    private DynamicObject[] queryInDateEntries(Date executeDate, long cycCollectTaskId) {
        QFilter between = new QFilter("startdateval", "<=", executeDate);
        between.and(new QFilter("enddateval", ">", executeDate));
        if(cycCollectTaskId != 0) {
            between.and(new QFilter("cid", "=", cycCollectTaskId));
        }
        between.and(new QFilter("isdone", "=", "0"));
        return this.queryDisDateEntryHelper.loadDynamicObjectArray(between.toArray());
    }
}
