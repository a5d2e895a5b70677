/*
 * Covers hatching a sub collect task from a fill task. The fill task and its reports are copied
 * into the collect task form, dataVerify and fillUnitCheck cancel the save when their guards fail,
 * and an existing hatch solution is reused and later unlinked. setUp loads the organisations and
 * templates shared with CollectTaskFormServiceTest, collect task 900 with one fill object, two
 * reports of fill task 601, and fill tasks 601 to 606.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.ORGS;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.TPLS;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.ids;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.load;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.taskView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class HatchTaskTest {

    private final CollectTaskFormService service = ServiceFactory.getService(CollectTaskFormService.class);
    private final FillTaskQueryService fillTasks = ServiceFactory.getService(FillTaskQueryService.class);

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        StringBuilder json = new StringBuilder("{" + ORGS + TPLS + ",'soehrr_collecttask':{'id':900,'org':21,'reportclassify':{'id':31},"
            + "'endtime':'2999-06-30 23:59:59','disunit':11,'year':'2024','desc':'d','taskfillobjs':[{'rpttpl':101,'periodtype':1004,'belongperiod':1041,"
            + "'fillunits':[{'fbasedataid':41},{'fbasedataid':12}]}]},'bos_attachment':{'entity':'soehrr_collecttask','pkid':'900',"
            + "'attachkey':'attachmentpanelap','url':'/t/a'},'soehrr_report':[{'filltask':601,'rpttpl':101,'periodtype':1004,"
            + "'belongperiod':1041,'repentryid':1012},{'filltask':601,'rpttpl':102,'periodtype':1001,'belongperiod':2002,"
            + "'dataendtime':'2024-02-29 23:59:59','repentryid':1022}],'soehrr_filltask':[");
        // Each code gives the task status (first char), bill status (second char) and
        // hatchsolution (the rest) of tasks 601 onward in order; only 606 gets a hatch solution,
        // 900.
        String[] states = {"AA0", "DA0", "FA0", "BA0", "AC0", "AA900"};
        for (int i = 0; i < states.length; i++) {
            json.append(String.format("{'id':%d,'name':'FT','exeunit':41,'solution':900,'taskstatus':'%s','billstatus':'%s',"
                + "'hatchsolution':%s},", 601 + i, states[i].charAt(0), states[i].charAt(1), states[i].substring(2)));
        }
        load(json.append("]}").toString());
    }

    @Test
    public void fillTaskHatchesSubCollectTask() {
        FormView view = taskView(0L);
        IDataModel model = view.getModel();
        DynamicObject task = fillTasks.queryFillTask(601L);
        // setTaskIssueValue copies the header values into the new form, and taskConfig builds one
        // taskfillobjs row per report of task 601, giving templates 101 and 102.
        service.setTaskIssueValue(model, CollectTaskQueryService.getByTaskId(task.getLong("solution")), task);
        service.taskConfig(601L, view);
        // disunit takes the fill task's exeunit 41, not the collect task's 11, and the endtime and
        // desc come from collect task 900.
        assertEquals("31|41|FT|2999-06-30 23:59:59|d|0", ids(Arrays.asList(model.getDataEntity()), "reportclassify", "disunit",
            "name", "endtime", "desc", "tasksource"));
        // Only the report of template 102 has a dataendtime; both rows get fill units 11 and 12,
        // where the collect task listed 41 and 12.
        assertEquals("101,102|1041,2002|1012,1022|null,2024-02-29 23:59:59|11+12,11+12", ids(model.getEntryEntity("taskfillobjs"),
            "rpttpl", "belongperiod", "repentryid", "dataendtime", "fillunits"));

        BeforeDoOperationEventArgs save = new BeforeDoOperationEventArgs("save");
        // dataVerify returns false for 601 without cancelling, but fillUnitCheck then cancels with
        // one tip message.
        assertEquals(false, service.dataVerify(save, 601L, view));
        service.fillUnitCheck(save, 601L, view);
        assertEquals("true [tip: 下发任务时填报单位需选择当前发布单位本级。]", save.isCancel() + " " + view.getMessages());
    }

    @Test
    public void hatchGuardsCancelTheOperation() {
        FormView view = taskView(0L);
        // dataVerify returns true and cancels the event for each of 602 to 605, which fail on
        // their status codes, and for 606, the only task with a hatch solution; 604 and 605 give
        // the same message although their codes differ.
        for (long id = 602; id <= 606; id++) {
            BeforeDoOperationEventArgs save = new BeforeDoOperationEventArgs("save");
            assertEquals(true, service.dataVerify(save, id, view) && save.isCancel());
        }
        assertEquals("[填报任务已终止，不允许下发任务。, 填报任务已完成，不允许下发任务。, 填报任务已上报，不允许下发任务。, 填报任务已上报，不允许下发任务。] "
            + "[数据采集任务已存在。]", view.getMessages(FormView.ERROR) + " " + view.getMessages(FormView.TIP));

        view.getModel().setValue("disunit", 41L);
        view.getModel().createNewEntryRow("taskfillobjs");
        // The only fill unit now equals disunit 41, so fillUnitCheck cancels and adds a second tip
        // after the one from 606.
        view.getModel().getEntryRowEntity("taskfillobjs", 0).getDynamicObjectCollection("fillunits").addNew().set("fbasedataid", 41L);
        BeforeDoOperationEventArgs save = new BeforeDoOperationEventArgs("save");
        service.fillUnitCheck(save, 601L, view);
        assertEquals("true 请添加其他填报单位。", save.isCancel() + " " + view.getMessages(FormView.TIP).get(1));
    }

    @Test
    public void existingHatchIsReusedAndUnlinked() {
        FormView view = taskView(0L);
        // The parent view holds fill task 606, whose hatch solution 900 is loaded into this view;
        // the endtime and attachment panel controls are added first so that they can receive the
        // values.
        view.setParentView(new FormView("soehrr_filltask", fillTasks.queryFillTask(606L)));
        view.addControl(new DateTimeEdit("endtime"));
        AttachmentPanel panel = view.addControl(new AttachmentPanel("attachmentpanelap"));
        service.setHatchSolutionValue(fillTasks.queryFillTask(606L), view, new Date());
        // The form shows collect task 900's disunit 11 and fill units 41 and 12, with year
        // disabled, and the panel receives its one attachment.
        assertEquals("11 41+12 false", ids(Arrays.asList(view.getModel().getDataEntity()), "disunit") + " "
            + ids(view.getModel().getEntryEntity("taskfillobjs"), "fillunits") + " " + view.getEnable("year"));
        assertEquals(1, panel.getData().size());

        // Linking 605 to 901 shows that deleteHatchsolution clears several solutions in one call.
        DataStore.findById(605L).set("hatchsolution", 901L);
        FillTaskService fillTaskService = FillTaskService.ins();
        assertEquals(606L, fillTaskService.getFillTaskByHatchSolution(900L).getLong("id"));
        fillTaskService.deleteHatchsolution(Arrays.asList(900L, 901L));
        assertNull(fillTaskService.getFillTaskByHatchSolution(900L));
        assertNull(fillTaskService.getFillTaskByHatchSolution(901L));
    }
}
