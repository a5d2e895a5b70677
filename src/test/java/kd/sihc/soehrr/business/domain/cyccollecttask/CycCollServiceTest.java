/*
 * Exercises the cyclic collection task service against the in-memory DataStore and FormView, using
 * helpers taken from CollectTaskFormServiceTest. setUp loads an organisation, a dispatch unit 41
 * whose enabled fill-unit plan lists executing units 11 and 12, classification 31, four period
 * types, one year period, twelve month periods and six templates. It then opens the task form and
 * fires the classification change, so every test starts with template rows and distribution-date
 * entries already built. Each test then calls handlers in turn on that same view and model, so
 * every assertion depends on the state the calls before it left behind.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask;

import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.change;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.ids;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.load;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.picked;
import static kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormServiceTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.HalfYearEntryHandler;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class CycCollServiceTest {

    /**
     * Read from the clock, so the expected distribution values carry the year of the run rather
     * than a fixed one.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private final CycCollService service = ServiceFactory.getService(CycCollService.class);

    private FormView view;
    private IDataModel model;

    @Before
    public void setUp() {
        // Both stores are static, so they are cleared first to keep rows and open views from
        // leaking out of an earlier test.
        DataStore.clear();
        FormView.clearViews();
        // This plan is where the 11+12 fill units expected on every generated template row come
        // from.
        StringBuilder json = new StringBuilder("{'bos_org':{'id':21},'perm_useradminorg':{'user':1,'allorg':true},'haos_adminorghr':[{'id':11},{'id':12},{'id':41}],"
            + "'soehrr_rptclassify':{'id':31},'soehrr_periodtype':[{'id':1001},{'id':1002},{'id':1003},{'id':1004}],"
            + "'soehrr_fillunitplan':{'disunit':41,'enable':'1','scene':'A','status':'C','reportclassify':[{'fbasedataid':31}],"
            + "'entryentity':[{'exeunit':11},{'exeunit':12}]},'soehrr_belongperiod':[{'id':1041,'periodtype':1004,'index':1}");
        // Month periods get id 3000+m and index m under period type 1001, so m=1 gives period
        // 3001, the one the first month row refers to.
        for (int m = 1; m <= 12; m++) {
            json.append(String.format(",{'id':%d,'periodtype':1001,'index':%d}", 3000 + m, m));
        }
        json.append("],'soehrr_rpttpl':[");
        // Template 201+i takes periodTypes[i] and a modifytime that rises with i, so 206 is the
        // newest; 201 is the only one on period type 1003, which the half-year handler serves.
        long[] periodTypes = {1003, 1001, 1001, 1002, 1004, 1001};
        for (int i = 0; i < periodTypes.length; i++) {
            json.append(String.format("{'id':%d,'reportclassify':31,'periodtype':%d,'status':'C','enable':'1','createorg':21,"
                + "'modifytime':'2024-01-0%d'},", 201 + i, periodTypes[i], i + 1));
        }
        load(json.append("]}").toString());
        view = new FormView("soehrr_cyccollecttask", null);
        model = view.getModel();
        model.setValue("org", 21L);
        model.setValue("disunit", 41L);
        model.setValue("reportclassify", 31L);
        service.reportClassifyChangeHandler(change(null, row(31)), view, null);
    }

    /**
     * Formats only the first row of the entry, for checks on a single generated row.
     */
    private String first(String entry, String... fields) {
        return ids(model.getEntryEntity(entry).subList(0, 1), fields);
    }

    @Test
    public void templateRowsAndDistributionDateTabs() {
        // The expected rows run newest first and leave out 201, the half-year template.
        assertEquals("206,205,204,203,202|11+12,11+12,11+12,11+12,11+12",
            ids(model.getEntryEntity("taskfillobjs"), "rpttpl", "fillunits"));
        // The month, quarter and year tabs show while the half-year tab stays hidden, and building
        // the rows must not mark the model as changed.
        assertEquals("[true, true, true, false, true] false", Stream.of("distributedateflex", "monthtab", "quartertab", "halfyeartab",
            "yeartab").map(view::getVisible).collect(Collectors.toList()) + " " + ((DataModel) model).isDataChanged());
        // The default month row covers the whole of January as data, with distribution from day 1
        // to day 10 of the following month.
        assertEquals("3001|01-01|01-31|02-01|02-10", first("monthentry", "monthbelongperiod", "monthdatastarttime", "monthdataendtime",
            "monthstartdate", "monthenddate"));
        assertEquals("1041|01-01|12-31|01-01|01-10", first("yearentry", "yearbelongperiod", "yeardatastarttime", "yeardataendtime",
            "yearstartdate", "yearenddate"));

        // The active tab decides which period type the batch-setting form receives: monthtab
        // passes 1001.
        view.addControl(new Tab("tabap")).activeTab("monthtab");
        service.openBatchSetDateEntry(null, view);
        assertEquals("soehrr_cycbatchsetting 1001", view.getShownForms().get(0).getFormId() + " "
            + view.getShownForms().get(0).getCustomParam("periodtype"));
        // Only rows 0 and 1 are selected, so the offsets (one month on, days 5 to 28) apply to
        // January and February, while row 2 keeps its default days 1 to 10.
        view.addControl(new EntryGrid("monthentry")).setSelectRows(0, 1);
        Map<String, Integer> dates = new HashMap<>();
        dates.put("startmonth", 1);
        dates.put("startday", 5);
        dates.put("endmonth", 1);
        dates.put("endday", 28);
        service.batchSetDateHandler(new ClosedCallBackEvent("batchsettingdate", dates), view);
        assertEquals("02-05,03-05,04-01|02-28,03-28,04-10",
            ids(model.getEntryEntity("monthentry").subList(0, 3), "monthstartdate", "monthenddate"));

        // A row for the previous year and one for the current year sit in the entry before it is
        // rebuilt from the tabs.
        model.getEntryEntity("entryentity").addNew().set("belongyear", YEAR - 1);
        model.getEntryEntity("entryentity").addNew().set("belongyear", YEAR);
        service.setShowEntryToDisDate(model.getDataEntity());
        List<DynamicObject> disDates = model.getEntryEntity("entryentity");
        // The rebuild gives 14 rows, with the previous-year row kept first; the second row is
        // current-year month 3001, with its times widened to whole days (ending 23:59:59, starting
        // 00:00:00).
        assertEquals(14 + " " + (YEAR - 1), disDates.size() + " " + disDates.get(0).getInt("belongyear"));
        assertEquals(YEAR + "|3001|" + YEAR + "-01-31 23:59:59|" + YEAR + "-02-05 00:00:00|" + YEAR + "-02-28 23:59:59",
            ids(disDates.subList(1, 2), "belongyear", "belongperiod", "dataendtimeval", "startdateval", "enddateval"));

        // With an id set and the month tab emptied, the rebuild restores twelve rows, and the
        // first still starts on day 5 (the batch-set value) rather than the default day 1.
        model.getDataEntity().set("id", 777L);
        model.getEntryEntity("monthentry").clear();
        service.initDistributeDateEntry(view);
        assertEquals("12 02-05", model.getEntryEntity("monthentry").size() + " " + first("monthentry", "monthstartdate"));
    }

    @Test
    public void firstClassificationAppendsAfterExistingRows() {
        // A fresh view skips the change that setUp already fired, so template 201 can be put in by
        // hand first.
        view = new FormView("soehrr_cyccollecttask", null);
        model = view.getModel();
        model.setValue("org", 21L);
        model.setValue("disunit", 41L);
        model.setValue("reportclassify", 31L);
        model.getEntryEntity("taskfillobjs").addNew().set("rpttpl", row(201));
        service.reportClassifyChangeHandler(change(null, row(31)), view, null);
        // The hand-made row stays first with no fill units, and the generated rows are appended
        // after it.
        assertEquals("201,206,205,204,203,202|,11+12,11+12,11+12,11+12,11+12",
            ids(model.getEntryEntity("taskfillobjs"), "rpttpl", "fillunits"));
    }

    @Test
    public void rowsLookupsAndGuards() {
        // The picked template is appended after the five generated rows, at index 5.
        service.addReportCloseCallBackHandler(picked(201), view);
        // Rows 0 and 5 are selected, so only 206 and 201 get units 41 and 11, while the header
        // field exeunits stays empty.
        view.addControl(new EntryGrid("taskfillobjs")).setSelectRows(0, 5);
        service.fillUnitsCloseCallBackHandler(picked(41, 11), view);
        List<DynamicObject> rows = model.getEntryEntity("taskfillobjs");
        assertEquals("206,205,204,203,202,201|41+11,11+12,11+12,11+12,11+12,41+11|[]", ids(rows, "rpttpl", "fillunits") + "|"
            + model.getValue("exeunits"));
        assertTrue(service.getHandlerByPeriodTypeId(1003L) instanceof HalfYearEntryHandler);
        // A period type with no handler must throw KDException.
        try {
            service.getHandlerByPeriodTypeId(9999L);
            fail();
        } catch (KDException expected) {
            // no handler for an unknown period type
        }

        // Three tasks share unit 41 and classification 31 and differ only in enable and template.
        load("{'soehrr_cyccollecttask':[{'id':801,'disunit':41,'reportclassify':31,'enable':'0','taskfillobjs':[{'rpttpl':202}]},"
            + "{'id':802,'disunit':41,'reportclassify':31,'enable':'10','taskfillobjs':[{'rpttpl':203}]},"
            + "{'id':803,'disunit':41,'reportclassify':31,'enable':'1','taskfillobjs':[{'rpttpl':204}]}]}");
        // The lookup returns 802, the task whose enable is '10', and not 801 or 803.
        assertEquals(802L, service.queryByUnitAndClassify(41L, 31L).getLong("id"));
        // Of the tasks holding templates 202 and 204, only 803 (enable '1') comes back.
        assertEquals("803", ids(Arrays.asList(service.queryEnableByRptTplIds(Arrays.asList(202L, 204L))), "id"));
        // With no id on the data entity the enable button is hidden; with id 802 and enable '10'
        // it shows.
        service.showDisAndEnable(view);
        assertEquals(Boolean.FALSE, view.getVisible("bar_enable"));
        model.getDataEntity().set("id", 802L);
        model.setValue("enable", "10");
        service.showDisAndEnable(view);
        assertEquals(Boolean.TRUE, view.getVisible("bar_enable"));
    }
}
