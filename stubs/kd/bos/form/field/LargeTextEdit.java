// Stand-in for the host platform (kd.bos.*): a large text field, whose full text is kept in the field "<key>_tag".
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {

    public LargeTextEdit(String key) {
        super(key);
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
