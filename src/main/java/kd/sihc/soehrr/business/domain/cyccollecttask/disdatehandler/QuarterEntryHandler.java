/*
 * Supplies the quarterly cycle type as the handler type for the date handling it inherits from
 * AbstractDateHandler.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

public class QuarterEntryHandler extends AbstractDateHandler {

    @Override
    public CycleCollectTaskEnum handlerType() {
        return CycleCollectTaskEnum.QUARTER;
    }

}
