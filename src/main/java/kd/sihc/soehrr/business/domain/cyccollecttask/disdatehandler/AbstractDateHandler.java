package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * Distribution dates of one period type of a cyclic collect task.
 *
 * The form shows the current year's dates of each period type in its own entry
 * (CycleCollectTaskEnum.getEntryName, e.g. "monthentry"), one row per belong period. The fields
 * of a row are named after the entry ("month" + "belongperiod", "datastarttime", "dataendtime",
 * "startdate", "enddate"); the four dates are month-day texts in the user's format. The task
 * stores the dates of every year in "entryentity": belongyear, periodtype, belongperiod, and the
 * dates datastarttimeval, dataendtimeval (data time range of the period) and startdateval,
 * enddateval (when the collect task is distributed and filled).
 *
 * The default distribution runs from the 1st to the 10th of the month after the period. The
 * batch-setting form returns {startmonth, startday, endmonth, endday}: months after the last
 * month of the period (0 = that month) and day of month, cut to the month's last day.
 */
public abstract class AbstractDateHandler {

    private static final String DIS_DATE_ENTRY = "entryentity";

    private static final String BELONG_PERIOD = "belongperiod";

    private static final String DATA_START_TIME = "datastarttime";

    private static final String DATA_END_TIME = "dataendtime";

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    private static final String START_MONTH = "startmonth";

    private static final String START_DAY = "startday";

    private static final String END_MONTH = "endmonth";

    private static final String END_DAY = "endday";

    private static final int DEFAULT_START_MONTH = 1;

    private static final int DEFAULT_START_DAY = 1;

    private static final int DEFAULT_END_MONTH = 1;

    private static final int DEFAULT_END_DAY = 10;

    private final HRBaseServiceHelper belongPeriodHelper = new HRBaseServiceHelper("soehrr_belongperiod");

    /**
     * The period type this handler keeps the dates of.
     */
    public abstract CycleCollectTaskEnum handlerType();

    /**
     * Fills the period type's entry of an unsaved task with default rows for the current year.
     */
    public void initViewEntry(IFormView view) {
        String entryName = handlerType().getEntryName();
        DynamicObjectCollection showEntry = view.getModel().getEntryEntity(entryName);
        showEntry.clear();
        int year = currentYear();
        List<DynamicObject> periods = queryBelongPeriods();
        String format = getUserMonthDayFormat();
        for (DynamicObject period : periods) {
            Date[] dataRange = getDataRange(period, periods.size(), year);
            Date startDate = dateAfterPeriod(dataRange[1], DEFAULT_START_MONTH, DEFAULT_START_DAY);
            Date endDate = dateAfterPeriod(dataRange[1], DEFAULT_END_MONTH, DEFAULT_END_DAY);
            setShowRow(showEntry.addNew(), period, dataRange, startDate, endDate, format);
        }
        view.updateView(entryName);
    }

    /**
     * Fills the period type's entry of a saved task from its stored current-year dates; without
     * such dates the default rows are shown.
     */
    public void setDisDateToShowEntry(IFormView view) {
        DynamicObjectCollection disDateEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection(DIS_DATE_ENTRY);
        int year = currentYear();
        List<DynamicObject> periods = queryBelongPeriods();
        List<DynamicObject[]> periodRows = new ArrayList<>(periods.size());
        for (DynamicObject period : periods) {
            long periodId = period.getLong("id");
            for (DynamicObject disDate : disDateEntry) {
                DynamicObject rowPeriod = disDate.getDynamicObject(BELONG_PERIOD);
                if (disDate.getInt("belongyear") == year && rowPeriod != null && rowPeriod.getLong("id") == periodId) {
                    periodRows.add(new DynamicObject[]{period, disDate});
                    break;
                }
            }
        }
        if (periodRows.isEmpty()) {
            initViewEntry(view);
            return;
        }
        String entryName = handlerType().getEntryName();
        DynamicObjectCollection showEntry = view.getModel().getEntryEntity(entryName);
        showEntry.clear();
        String format = getUserMonthDayFormat();
        for (DynamicObject[] periodRow : periodRows) {
            DynamicObject disDate = periodRow[1];
            Date[] dataRange = new Date[]{disDate.getDate("datastarttimeval"), disDate.getDate("dataendtimeval")};
            setShowRow(showEntry.addNew(), periodRow[0], dataRange, disDate.getDate("startdateval"),
                    disDate.getDate("enddateval"), format);
        }
        view.updateView(entryName);
    }

    /**
     * Applies the batch-setting result to one row of the period type's entry: a date whose month
     * and day are both given is recomputed from the end of the row's period.
     */
    public void setSettingDateToEntry(IDataModel model, int row, Map<String, Integer> returnMap, DynamicObject entryDyDatum,
                                      String userMonthDayFormat) {
        String entryName = handlerType().getEntryName();
        DynamicObject showRow = entryDyDatum != null ? entryDyDatum : model.getEntryRowEntity(entryName, row);
        DynamicObject period = showRow.getDynamicObject(field(BELONG_PERIOD));
        if (period == null) {
            return;
        }
        Date[] dataRange = getDataRange(period, queryBelongPeriods().size(), currentYear());
        SimpleDateFormat format = new SimpleDateFormat(userMonthDayFormat);
        Integer startMonth = returnMap.get(START_MONTH);
        Integer startDay = returnMap.get(START_DAY);
        if (startMonth != null && startDay != null) {
            showRow.set(field(START_DATE), format.format(dateAfterPeriod(dataRange[1], startMonth, startDay)));
        }
        Integer endMonth = returnMap.get(END_MONTH);
        Integer endDay = returnMap.get(END_DAY);
        if (endMonth != null && endDay != null) {
            showRow.set(field(END_DATE), format.format(dateAfterPeriod(dataRange[1], endMonth, endDay)));
        }
    }

    /**
     * Month-day pattern of the dates shown in the period entries.
     */
    public String getUserMonthDayFormat() {
        return "MM-dd";
    }

    /**
     * Adds one current-year row to the stored dates for each row of the period type's entry. The
     * distribution start is the first such day after the period's start, the end the first such
     * day from the start on; the end and the data end are taken to the end of their day.
     */
    public void setShowEntryToDisDate(DynamicObjectCollection showEntry, DynamicObjectCollection disDateEntry) {
        int year = currentYear();
        List<DynamicObject> periods = queryBelongPeriods();
        for (DynamicObject showRow : showEntry) {
            DynamicObject period = showRow.getDynamicObject(field(BELONG_PERIOD));
            if (period == null) {
                continue;
            }
            Date[] dataRange = getDataRange(period, periods.size(), year);
            Date startDate = nextMonthDay(showRow.getString(field(START_DATE)), dataRange[0], false);
            Date endDate = startDate == null ? null : nextMonthDay(showRow.getString(field(END_DATE)), startDate, true);
            DynamicObject disDate = disDateEntry.addNew();
            disDate.set("belongyear", year);
            disDate.set("periodtype", getPeriodType(period));
            disDate.set(BELONG_PERIOD, period);
            disDate.set("datastarttimeval", dataRange[0]);
            disDate.set("dataendtimeval", endOfDay(dataRange[1]));
            disDate.set("startdateval", startDate);
            disDate.set("enddateval", endDate == null ? null : endOfDay(endDate));
        }
    }

    private void setShowRow(DynamicObject showRow, DynamicObject period, Date[] dataRange, Date startDate, Date endDate,
                            String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        showRow.set(field(BELONG_PERIOD), period);
        showRow.set(field(DATA_START_TIME), formatDate(format, dataRange[0]));
        showRow.set(field(DATA_END_TIME), formatDate(format, dataRange[1]));
        showRow.set(field(START_DATE), formatDate(format, startDate));
        showRow.set(field(END_DATE), formatDate(format, endDate));
    }

    private static String formatDate(SimpleDateFormat format, Date date) {
        return date == null ? null : format.format(date);
    }

    /**
     * Field key of the period type's entry, e.g. "monthstartdate" for entry "monthentry".
     */
    private String field(String name) {
        String entryName = handlerType().getEntryName();
        return entryName.substring(0, entryName.length() - "entry".length()) + name;
    }

    /**
     * The belong periods of the period type, by index.
     */
    private List<DynamicObject> queryBelongPeriods() {
        DynamicObject[] periods = belongPeriodHelper.query("id,name,number,index,startdate,enddate,periodtype",
                new QFilter("periodtype", "=", handlerType().getPeriodTypeId()).toArray());
        List<DynamicObject> result = new ArrayList<>(Arrays.asList(periods));
        result.sort(Comparator.comparingInt(period -> period.getInt("index")));
        return result;
    }

    private Object getPeriodType(DynamicObject period) {
        DynamicObject periodType = period.getDynamicObject("periodtype");
        return periodType != null ? periodType : handlerType().getPeriodTypeId();
    }

    /**
     * Start and end day of a period in the given year, from the month and day of its start and end
     * date (29 February becomes the last day of February). A period ending before it starts ends
     * in the next year. A period without dates is taken as the index-th of periodCount equal parts
     * of the year.
     */
    private static Date[] getDataRange(DynamicObject period, int periodCount, int year) {
        Date start = period.getDate("startdate");
        Date end = period.getDate("enddate");
        if (start == null || end == null) {
            int months = 12 / Math.max(1, periodCount);
            int firstMonth = (Math.max(1, period.getInt("index")) - 1) * months;
            Date dataStart = dayOf(year, firstMonth, 1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dataStart);
            calendar.add(Calendar.MONTH, months);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            return new Date[]{dataStart, calendar.getTime()};
        }
        Date dataStart = sameDayInYear(start, year);
        Date dataEnd = sameDayInYear(end, year);
        if (dataEnd.before(dataStart)) {
            dataEnd = sameDayInYear(end, year + 1);
        }
        return new Date[]{dataStart, dataEnd};
    }

    private static Date sameDayInYear(Date date, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return dayOf(year, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The day-th day of the month that is monthOffset months after the month of periodEnd, cut
     * to the month's last day.
     */
    private static Date dateAfterPeriod(Date periodEnd, int monthOffset, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(periodEnd);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthOffset);
        return dayOf(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), day);
    }

    /**
     * The first day after (or, when sameDayAllowed, on or after) from that has the month and
     * day of the text; null for an empty or unreadable text.
     */
    private Date nextMonthDay(String monthDay, Date from, boolean sameDayAllowed) {
        if (monthDay == null || monthDay.trim().isEmpty() || from == null) {
            return null;
        }
        // read in a leap year, so that 02-29 is a valid day
        SimpleDateFormat format = new SimpleDateFormat(getUserMonthDayFormat() + "|yyyy");
        format.setLenient(false);
        Calendar parsed = Calendar.getInstance();
        try {
            parsed.setTime(format.parse(monthDay.trim() + "|2000"));
        } catch (ParseException ex) {
            return null;
        }
        Calendar fromDay = Calendar.getInstance();
        fromDay.setTime(from);
        int year = fromDay.get(Calendar.YEAR);
        Date candidate = dayOf(year, parsed.get(Calendar.MONTH), parsed.get(Calendar.DAY_OF_MONTH));
        Date fromStart = dayOf(year, fromDay.get(Calendar.MONTH), fromDay.get(Calendar.DAY_OF_MONTH));
        if (candidate.before(fromStart) || (!sameDayAllowed && candidate.equals(fromStart))) {
            candidate = dayOf(year + 1, parsed.get(Calendar.MONTH), parsed.get(Calendar.DAY_OF_MONTH));
        }
        return candidate;
    }

    /**
     * 00:00:00 of the day; a day beyond the month's length gives its last day.
     */
    private static Date dayOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, lastDay)));
        return calendar.getTime();
    }

    private static Date endOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
