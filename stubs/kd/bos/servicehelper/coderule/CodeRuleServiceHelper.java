/* Stand-in for the host platform. */
/*
 * Numbering by code rule, kept in the in-memory store.
 * - "bos_coderule" {entity, prefix, length, lastserial}: the rule of an entity and its counter.
 *   A number is prefix + serial, the serial zero-padded to length digits (length 0: unpadded).
 * - "bos_coderule_number" {entity, number}: every number given out by getNumber.
 * The org argument (always null here) is not modelled; the data object does not change the number.
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    /** Whether the entity has a code rule. */
    public static boolean isExist(String entityNumber, DynamicObject dataObject, String orgId) {
        return rule(entityNumber) != null;
    }

    /** The next number, consumed: the counter moves on and the number is recorded. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        DynamicObject rule = requireRule(entityNumber);
        long serial = rule.getLong("lastserial") + 1;
        rule.set("lastserial", serial);
        String number = format(rule, serial);
        DynamicObject issued = new DynamicObject(new DynamicObjectType("bos_coderule_number"));
        issued.set("entity", entityNumber);
        issued.set("number", number);
        DataStore.save("bos_coderule_number", issued);
        return number;
    }

    /** A preview of the next number; the counter does not move. */
    public static synchronized String readNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        DynamicObject rule = requireRule(entityNumber);
        return format(rule, rule.getLong("lastserial") + 1);
    }

    private static DynamicObject rule(String entityNumber) {
        List<DynamicObject> rules = DataStore.find("bos_coderule", new QFilter("entity", "=", entityNumber).toArray());
        return rules.isEmpty() ? null : rules.get(0);
    }

    private static DynamicObject requireRule(String entityNumber) {
        DynamicObject rule = rule(entityNumber);
        if (rule == null) {
            throw new IllegalStateException("no code rule for " + entityNumber);
        }
        return rule;
    }

    private static String format(DynamicObject rule, long serial) {
        String prefix = rule.getString("prefix");
        int length = rule.getInt("length");
        String digits = length > 0 ? String.format("%0" + length + "d", serial) : String.valueOf(serial);
        return (prefix == null ? "" : prefix) + digits;
    }
}
