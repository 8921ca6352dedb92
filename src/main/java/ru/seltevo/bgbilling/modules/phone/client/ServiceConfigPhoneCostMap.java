/*
 * Gives the phone module's cost-map editor its data by calling PhoneService through the client
 * context. The list is loaded when asked for, and the tree is loaded per map id through a lambda.
 */
package ru.seltevo.bgbilling.modules.phone.client;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.client.CostMapTree;
import ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigCostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.modules.phone.common.service.PhoneService;

/**
 * Карты цен экземпляра модуля телефонии.
 */
public class ServiceConfigPhoneCostMap extends ServiceConfigCostMap {

    @Override
    protected List<CostMap> getCostMapList() {
        try {
            return getContext().getWebService( PhoneService.class ).costMapList();
        }
        catch( BGException e ) {
            // The override can't throw checked exceptions, so the BGException is rethrown
            // unchecked and only its message is kept.
            throw new IllegalStateException( e.getMessage() );
        }
    }

    @Override
    protected CostMapTree getCostMapTree() {
        // вызывается из конструктора ServiceConfigCostMap, поэтому не опирается на поля этого класса
        return costMapId -> getContext().getWebService( PhoneService.class ).costMapTree( costMapId );
    }
}
