// Stand-in for the host platform (kd.bos.*): the cell values a spread control posts back.
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    private final List<LinkedHashMap<String, Object>> values;

    public SpreadPostDataInfo(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }
}
