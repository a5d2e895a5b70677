/* Replacement for the sibling module. */
/*
 * Message-template look-ups. Template variables are store rows
 * of "soebs_tempvariable" {usescene, fieldname, name}: the variables offered in a use scene, with
 * the field name the template parsers look values up by and the label shown for it.
 */
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TempManageQueryService {
    private final HRBaseServiceHelper variableHelper = new HRBaseServiceHelper("soebs_tempvariable");

    /** The variables of a use scene (id, fieldname, name). */
    public DynamicObject[] getTempVariables(Long useSceneId) {
        return variableHelper.query("id,fieldname,name", new QFilter("usescene", "=", useSceneId).toArray());
    }
}
