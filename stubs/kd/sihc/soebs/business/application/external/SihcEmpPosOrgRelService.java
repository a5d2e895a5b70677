/* Replacement for the sibling module. */
/*
 * Look-ups of employees' positions. Position relations are
 * store rows of "hrpi_empposorgrel" {person, company, adminorg, position, isprimary}; the main
 * position of a person is the row with isprimary "1"/true.
 */
package kd.sihc.soebs.business.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SihcEmpPosOrgRelService {
    private static final SihcEmpPosOrgRelService INSTANCE = new SihcEmpPosOrgRelService();

    private final HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrpi_empposorgrel");

    public static SihcEmpPosOrgRelService getInstance() {
        return INSTANCE;
    }

    /** The main-position relations of the persons (whole rows). */
    public DynamicObject[] queryMainPosByPersons(List<Long> personIds) {
        return relHelper.loadDynamicObjectArray(new QFilter("person", "in", personIds)
                .and("isprimary", "=", Boolean.TRUE).toArray());
    }
}
