/* Stand-in for the host platform (kd.bos.*): the multi-language value of a row property (DynamicObject.getLocaleString). */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }
}
