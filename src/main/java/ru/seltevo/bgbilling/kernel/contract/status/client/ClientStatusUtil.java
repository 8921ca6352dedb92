package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.Component;
import java.util.Date;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;

/**
 * Смена статусов договоров на сервере.
 */
public class ClientStatusUtil {

    /**
     * Ставит договорам contractIds статус statusId на период (dateTo null - бессрочно) через сервис
     * экземпляра модуля mid (0 - ядро); ошибку показывает пользователю.
     */
    public static void changeStatusOnServer( Component owner, ClientContext context, int[] contractIds, int mid, int statusId, Date dateFrom,
                                                Date dateTo, String comment ) {
        try {
            // mid selects which instance's ContractStatusService is called, with 0 meaning the
            // kernel.
            context.getWebService( ContractStatusService.class, mid ).contractStatusChange( contractIds, statusId, dateFrom, dateTo, comment );
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
        }
    }
}
