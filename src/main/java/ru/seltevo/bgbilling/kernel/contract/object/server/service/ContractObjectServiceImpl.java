package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Объекты договоров: здесь - только типы объектов (contract_object_type) для шаблонов
 * договоров; параметров объектов пока нет.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService" )
public class ContractObjectServiceImpl
    extends AbstractService
    implements ContractObjectService {

    private static final String NO_PARAMETERS = "Параметров объектов договоров нет";

    @Override
    public List<ObjectType> objectTypeList( boolean flag ) throws BGException {
        try {
            return ServerUtils.idTitleList( getConnection(), ObjectType::new, "SELECT id, title FROM contract_object_type ORDER BY title, id" );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }

    @Override
    public List<ListValue> getValuesForListParameter( int paramId ) throws BGException {
        throw new BGException( NO_PARAMETERS );
    }

    @Override
    public EntityAttr objectParameterGet( int contractId, int objectId, int paramId ) throws BGException {
        throw new BGException( NO_PARAMETERS );
    }

    @Override
    public void objectParameterListUpdate( int contractId, EntityAttrList value ) throws BGException {
        throw new BGException( NO_PARAMETERS );
    }
}
