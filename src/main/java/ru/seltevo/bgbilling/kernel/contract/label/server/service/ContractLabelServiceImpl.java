package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService" )
public class ContractLabelServiceImpl
    extends AbstractService
    implements ContractLabelService {

    @Override
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int parentId, boolean withCount ) throws BGException {
        return new TariffDao( getConnection() ).list( "SELECT id, parent_id AS parentId, title FROM contract_label WHERE ?=-1 OR parent_id=? ORDER BY title",
                                                      TariffDao.bean( ContractLabelTreeItem.class ), parentId, parentId );
    }
}
