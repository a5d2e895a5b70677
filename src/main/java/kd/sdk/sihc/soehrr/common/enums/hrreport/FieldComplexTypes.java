package kd.sdk.sihc.soehrr.common.enums.hrreport;

import java.util.Collections;
import java.util.List;

/**
 * Kinds of analysis-object query fields (hrptmc_anobjqueryfield): the complex type, and the value
 * types a field must have (empty = any value type; the complex type alone tells these kinds apart).
 */
public enum FieldComplexTypes {

    ADMIN_ORG("adminorg", Collections.<String>emptyList()),

    DATE("date", Collections.<String>emptyList());

    private final String complexType;

    private final List<String> fieldTypes;

    FieldComplexTypes(String complexType, List<String> fieldTypes) {
        this.complexType = complexType;
        this.fieldTypes = fieldTypes;
    }

    public String getComplexType() {
        return complexType;
    }

    public List<String> getFieldTypes() {
        return fieldTypes;
    }
}
