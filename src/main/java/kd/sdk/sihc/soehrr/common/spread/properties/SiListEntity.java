package kd.sdk.sihc.soehrr.common.spread.properties;

import java.io.Serializable;
import java.util.List;

/**
 * The sheet indexes a spread property is applied to; -1 stands for the active sheet.
 */
public class SiListEntity<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> si;

    public SiListEntity(List<T> si) {
        this.si = si;
    }

    public List<T> getSi() {
        return si;
    }
}
