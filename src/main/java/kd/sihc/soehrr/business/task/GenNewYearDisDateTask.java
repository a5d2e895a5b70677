/*
 * Scheduled task that rolls each cyclic collect task's "entryentity" rows forward one year. It
 * reads the target year from the "year" parameter, or from the current date when that is empty,
 * and loads every cyclic task. For a task with no rows for that year but some for the year before,
 * it clones each prior-year row with its four date fields moved one year later. All loaded tasks
 * are saved together at the end, including ones left unchanged.
 */
package kd.sihc.soehrr.business.task;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class GenNewYearDisDateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(GenNewYearDisDateTask.class);

    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // A non-numeric year string makes Integer.parseInt throw NumberFormatException, which ends
        // the run before anything is saved.
        String yearStr = (String)param.get("year");
        int year;
        if(HRStringUtils.isEmpty(yearStr)) {
            year = HRDateTimeUtils.getYear(new Date());
        } else {
            year = Integer.parseInt(yearStr);
        }
        int preYear = year - 1;
        LOG.info("GenNewYearDisDateTask.execute year = {}, preYear = {}", year, preYear);
        DynamicObject[] cycTasks = cycCollService.loadDynamicObjectArray(HrrQfilterUtils.all().toArray());
        for(DynamicObject cycTask : cycTasks) {
            DynamicObjectCollection disDateEntryEntity = cycTask.getDynamicObjectCollection("entryentity");
            // Rows that already carry the target year mean this task was processed earlier;
            // skipping it keeps reruns from duplicating rows.
            List<DynamicObject> nowYearEntryEntity = disDateEntryEntity.stream().filter(entry -> entry.getInt("belongyear") == year).collect(Collectors.toList());
            if(HRCollUtil.isNotEmpty(nowYearEntryEntity)) {
                LOG.info("GenNewYearDisDateTask.execute cycTaskNumber = {}, year = {} is already gened",cycTask.getString("number"), year);
                continue;
            }
            List<DynamicObject> preYearEntryEntity = disDateEntryEntity.stream().filter(entry -> entry.getInt("belongyear") == preYear).collect(Collectors.toList());
            // With no previous-year rows there is nothing to copy from, so the task is left as it
            // is.
            if(HRCollUtil.isEmpty(preYearEntryEntity)) {
                LOG.info("GenNewYearDisDateTask.execute preYearEntryEntity is null can gen nowYear");
                continue;
            }
            for(DynamicObject preYearEntry : preYearEntryEntity) {
                DynamicObject newYearEntry = disDateEntryEntity.addNew();
                // Every field except belongyear is copied, and belongyear is then set explicitly.
                // For example, a row for year N starting on March 1 of year N becomes a row for
                // year N+1 starting on March 1 of year N+1.
                HRDynamicObjectUtils.copy(preYearEntry, newYearEntry, Sets.newHashSet("belongyear"));
                newYearEntry.set("belongyear",year);
                Date dataStartTime = newYearEntry.getDate("datastarttimeval");
                Date dataEndTime = newYearEntry.getDate("dataendtimeval");
                Date startDate = newYearEntry.getDate("startdateval");
                Date endDate = newYearEntry.getDate("enddateval");
                newYearEntry.set("datastarttimeval",HRDateTimeUtils.addYear(dataStartTime,1));
                newYearEntry.set("dataendtimeval",HRDateTimeUtils.addYear(dataEndTime,1));
                newYearEntry.set("startdateval",HRDateTimeUtils.addYear(startDate,1));
                newYearEntry.set("enddateval",HRDateTimeUtils.addYear(endDate,1));
            }
        }
        // The save takes the whole array, so a single call persists the new rows of every task.
        cycCollService.save(cycTasks);
        LOG.info("GenNewYearDisDateTask.execute update year end");
    }
}
