/* Replacement for the sibling module: template parser for plain-text messages (SMS, message center). */
package kd.sihc.soebs.business.domain.tempmanage.impl;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class OtherMessageImpl implements ITempManageParser {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

    @Override
    public String parseMessage(String template, Map<String, Object> values, Map<String, String> labels, Object options) {
        if (template == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String field = fieldOf(matcher.group(1).trim(), values, labels);
            String replacement = field == null ? matcher.group() : toText(values.get(field));
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** The value text as it goes into the message. */
    protected String toText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String fieldOf(String key, Map<String, Object> values, Map<String, String> labels) {
        if (values == null) {
            return null;
        }
        if (values.containsKey(key)) {
            return key;
        }
        if (labels != null) {
            for (Map.Entry<String, String> label : labels.entrySet()) {
                if (key.equals(label.getValue()) && values.containsKey(label.getKey())) {
                    return label.getKey();
                }
            }
        }
        return null;
    }
}
