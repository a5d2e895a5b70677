/* Stand-in for the host platform (kd.bos.*): a query condition, evaluated in memory against rows of the store. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Values;

/**
 * "property operator value". Operators: =, !=, <>, in, not in, >, >=, <, <=, like, not like.
 * The property may be a path through references and entry rows ("rpttpl.number",
 * "taskfillobjs.rpttpl", "reportclassify.fbasedataid_id"); a row matches when one of the values
 * the path reaches matches. and/or add to this filter (and return it) and read like SQL
 * "this AND (f1) OR (f2)": AND binds before OR.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> joins = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return join("AND", new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join("OR", filter);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in only: whether a row (a whole row of the store) meets this filter. */
    public boolean test(DynamicObject row) {
        boolean result = false;
        boolean group = matchesSelf(row);
        for (int i = 0; i < nests.size(); i++) {
            if ("OR".equals(joins.get(i))) {
                result = result || group;
                group = nests.get(i).test(row);
            } else {
                group = group && nests.get(i).test(row);
            }
        }
        return result || group;
    }

    private QFilter join(String how, QFilter filter) {
        if (filter != null) {
            joins.add(how);
            nests.add(filter);
        }
        return this;
    }

    private boolean matchesSelf(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        for (Object v : found) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int i, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) current) {
                if (i < path.length) {
                    collect(entryRow, path, i, found);
                } else {
                    // a multi-base-data property compared as a whole: its base data ids
                    found.add(entryRow.containsProperty("fbasedataid") ? entryRow.get("fbasedataid") : entryRow.getPkValue());
                }
            }
            return;
        }
        if (i == path.length) {
            found.add(current);
            return;
        }
        DynamicObject row = Values.toReference(current);
        if (row == null) {
            found.add(null);
            return;
        }
        collect(row.get(path[i]), path, i + 1, found);
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case ">":
                return v != null && value != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Values.compare(v, value) <= 0;
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object candidate : Values.elements(value)) {
            if (Values.same(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : Values.toStr(value).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.toStr(v)).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ');
        if (value instanceof String) {
            sb.append('\'').append(value).append('\'');
        } else if (value != null && (value instanceof Iterable || value.getClass().isArray())) {
            sb.append(Values.elements(value).toString().replace('[', '(').replace(']', ')'));
        } else {
            sb.append(value);
        }
        for (int i = 0; i < nests.size(); i++) {
            sb.append(' ').append(joins.get(i)).append(" (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }
}
