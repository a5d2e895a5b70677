/* Stand-in for the host platform (kd.bos.*): the type of a data row; its name is the entity number (entry rows: the entry key). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The multi-value (multi base data) fields, which read back as an empty collection until set. */
    public static final Set<String> MULTI_VALUE_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("exeunits", "fillunits")));

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DynamicObjectType && Objects.equals(name, ((DynamicObjectType) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
