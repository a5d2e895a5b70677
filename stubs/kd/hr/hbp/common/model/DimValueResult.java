/* Stand-in for the host platform (HR base layer): the permitted values of one permission dimension. */
package kd.hr.hbp.common.model;

import java.util.Set;

public class DimValueResult {
    private final boolean all;
    private final Set<String> dimValueIds;

    public DimValueResult(boolean all, Set<String> dimValueIds) {
        this.all = all;
        this.dimValueIds = dimValueIds;
    }

    public boolean isAll() {
        return all;
    }

    /** The permitted value ids as strings; empty when isAll(). */
    public Set<String> getDimValueIds() {
        return dimValueIds;
    }

    @Override
    public String toString() {
        return "DimValueResult{all=" + all + ", dimValueIds=" + dimValueIds + "}";
    }
}
