/* Replacement for the sibling module: fills the variables of a message template. */
package kd.sihc.soebs.business.application.service.tempmanage;

import java.util.Map;

public interface ITempManageParser {

    /**
     * Replaces each "${key}" in the template. The key is a variable field name, looked up in
     * values, or a variable label: labels maps field name to label, so "${Label}" takes the value
     * of the field whose label is "Label". A placeholder with no known key stays as it is; a
     * known key with a null value becomes empty text. The last argument (extra options) is unused.
     */
    String parseMessage(String template, Map<String, Object> values, Map<String, String> labels, Object options);
}
