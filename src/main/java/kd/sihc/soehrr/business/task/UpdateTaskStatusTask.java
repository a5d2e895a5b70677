/*
 * Scheduled task that finds fill tasks with task status "E" and bill status "A" whose start time
 * falls in a three-day window ending today. It sends the reminder messages stored on them as JSON,
 * then sets their task status to "A", clears the stored messages and stamps the modify time. The
 * messages go out before the update is written.
 */
package kd.sihc.soehrr.business.task;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public class UpdateTaskStatusTask extends AbstractTask {

    private static final HRBaseServiceHelper FILLTASK = new HRBaseServiceHelper("soehrr_filltask");

    private static final Log LOG = LogFactory.getLog(UpdateTaskStatusTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //查询开始时间在近两天内、但任务状态未变更的数据并进行更新状态
        Calendar rightNowDate = Calendar.getInstance();
        rightNowDate.setTime(new Date());
        // Adding to DAY_OF_WEEK moves the calendar by whole days, so this lands two days before
        // now.
        rightNowDate.add(Calendar.DAY_OF_WEEK, -2);

        Date minDate = rightNowDate.getTime();
        // The first ten characters are kept as the date part and padded to the bounds of the day.
        // A run on day D gives a window from D-2 00:00:00 through D 23:59:59.
        String minDateStr = DateUtils.getDate(minDate).substring(0, 10) + " 00:00:00";
        String maxDateStr = DateUtils.getDate(new Date()).substring(0, 10) + " 23:59:59";

        try {
            minDate = DateUtils.parseDate(minDateStr, DatePattern.YYYY_MM_DD_HH_MM_SS);
            Date maxDate = DateUtils.parseDate(maxDateStr, DatePattern.YYYY_MM_DD_HH_MM_SS);
            QFilter dateQFilter = new QFilter("starttime", QCP.large_equals, minDate)
                .and("starttime", QCP.less_equals, maxDate).and("taskstatus", QCP.equals, "E")
                .and("billstatus", QCP.equals, "A");
            DynamicObject[] needUpdateTask = FILLTASK
                .query("id,taskstatus,msgcontent_tag,modifytime", dateQFilter.toArray());

            // Tasks with an empty message tag add nothing to send, but they are still updated
            // below.
            List<String> msgcontentList = Arrays.stream(needUpdateTask)
                .filter(dynamicObject -> HRStringUtils.isNotEmpty(dynamicObject.getString("msgcontent_tag")))
                .map(dynamicObject -> dynamicObject.getString("msgcontent_tag")).collect(Collectors.toList());

            List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
            for (String msgcontent : msgcontentList) {
                // Each tag holds a JSON array of MessageContentDO. All arrays are merged so that
                // one batch call sends every message.
                List<MessageContentDO> list = JSONObject.parseArray(msgcontent, MessageContentDO.class);
                if (list != null && list.size() > 0) {
                    messageContentDOList.addAll(list);
                }
            }
            if (messageContentDOList.size() > 0) {
                ReminderMessageService.batchSendMessage(messageContentDOList);
            }

            for (DynamicObject task : needUpdateTask) {
                task.set("taskstatus", "A");
                // Once the status moves away from "E", later runs no longer match the task, so its
                // messages are not sent again.
                task.set("msgcontent_tag", null);
                task.set("modifytime", new Date());
            }
            FILLTASK.update(needUpdateTask);
        } catch (ParseException e) {
            LOG.error("UpdateTaskStatusTask Parse Date Fail", e);
        }
    }
}
