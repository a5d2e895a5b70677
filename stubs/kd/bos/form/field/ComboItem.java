// Stand-in for the host platform (kd.bos.*): one item of a drop-down field.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The caption is only stored here; this stub has no getter for it, unlike the platform's
 * ComboItem.
 */
public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String value;
    private LocaleString caption;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
