// Stand-in for the host platform (kd.bos.*): a date-time field; keeps the earliest date it allows.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {

    private Date minDate;

    public DateTimeEdit(String key) {
        super(key);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
