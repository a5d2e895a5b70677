/* Replacement for the sibling module: a person's primary position relation (store rows of "hrpi_empposorgrel", see SihcEmpPosOrgRelService). */
package kd.sihc.soebs.business.domain.appointeditor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService;

public class AppointExternalService {

    /**
     * The person's main-position relation as a map: its plain values, and "<name>_id" for each
     * reference (a row, or the raw id of a stored row), e.g. "company_id"; null when there is none.
     */
    public static Map<String, Object> queryPrimaryEmpposorgrel(Long personId) {
        DynamicObject[] rels = SihcEmpPosOrgRelService.getInstance().queryMainPosByPersons(Collections.singletonList(personId));
        if (rels.length == 0) {
            return null;
        }
        DynamicObject rel = rels[0];
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : rel.properties()) {
            Object v = rel.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            boolean reference = v instanceof DynamicObject || (!"id".equals(name) && v instanceof Long && DataStore.findById(v) != null);
            map.put(reference ? name + "_id" : name, reference ? Values.idOf(v) : v);
        }
        return map;
    }
}
