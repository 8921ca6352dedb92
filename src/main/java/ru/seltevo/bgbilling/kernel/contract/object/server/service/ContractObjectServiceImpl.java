/*
 * Exposes contract-object operations as a web service: each method runs through call or run, which
 * turn failures into BGException, and works on a new ContractObjectDao built over getConnection().
 * Before reading or changing an object's modules or parameters, the methods use object() to
 * confirm the object exists under the given contract, and param() to confirm the parameter exists,
 * with its type deciding between list and text handling. List values use a numeric code where a
 * negative value deletes, zero means custom text and a positive value is a list-value id.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import java.util.Date;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectStatus;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.ThrowingRunnable;
import ru.seltevo.common.function.ThrowingSupplier;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService" )
public class ContractObjectServiceImpl
    extends AbstractService
    implements ContractObjectService {

    @Override
    public List<ObjectParameterGroupAttr> getListParameters() throws BGException {
        return call( () -> dao().paramList( true ) );
    }

    @Override
    public List<ListValue> getValuesForListParameter( int paramId ) throws BGException {
        return call( () -> dao().listValues( paramId ) );
    }

    @Override
    public void updateListParameterValue( ListValue value ) throws BGException {
        run( () -> dao().listValueUpdate( value ) );
    }

    @Override
    public void deleteListParameterValue( int valueId ) throws BGException {
        run( () -> dao().listValueDelete( valueId ) );
    }

    @Override
    public ObjectParameterGroupAttr objectParamGet( int id ) throws BGException {
        return call( () -> param( id ) );
    }

    @Override
    public void objectParamUpdate( ObjectParameterGroupAttr param ) throws BGException {
        run( () -> {
            // paramUpdate returns false only when an existing id matched no row, so a new
            // parameter always passes.
            if( !dao().paramUpdate( param ) ) {
                throw new BGMessageException( "Параметр объекта не найден: " + param.getId() );
            }
        } );
    }

    @Override
    public void objectParamDelete( int id ) throws BGException {
        run( () -> dao().paramDelete( id ) );
    }

    @Override
    public List<ObjectType> objectTypeList( boolean excludeHidden ) throws BGException {
        return call( () -> dao().typeList( excludeHidden ) );
    }

    @Override
    public void objectTypeUpdate( ObjectType type ) throws BGException {
        run( () -> dao().typeUpdate( type ) );
    }

    @Override
    public void objectTypeDelete( int id ) throws BGException {
        run( () -> dao().typeDelete( id ) );
    }

    @Override
    public List<ContractObject> contractObjectList( int contractId ) throws BGException {
        return call( () -> dao().objectList( contractId ) );
    }

    @Override
    public ContractObject contractObjectGet( int contractId, int objectId ) throws BGException {
        return call( () -> dao().objectGet( contractId, objectId ) );
    }

    @Override
    public int contractObjectUpdate( int contractId, ContractObject object ) throws BGException {
        return call( () -> {
            // The type is checked only on creation, since the DAO's update never changes type_id.
            if( object.getId() <= 0 && dao().typeGet( object.getTypeId() ) == null ) {
                throw new BGMessageException( "Тип объекта не найден: " + object.getTypeId() );
            }
            return dao().objectUpdate( contractId, object );
        } );
    }

    @Override
    public List<ContractObjectModuleDTO> contractObjectModuleList( int contractId, int objectId ) throws BGException {
        return call( () -> {
            // object() rejects an object outside this contract before its type is read; a type
            // that no longer exists gives an empty module list rather than an error.
            ObjectType type = dao().typeGet( object( contractId, objectId ).getTypeId() );
            return type == null ? List.of() : dao().moduleList( objectId, type );
        } );
    }

    @Override
    public List<ContractParameter> objectParameterList( int contractId, int objectId ) throws BGException {
        // Uses the id of the fetched object, so an object outside the contract fails in object()
        // before any values are read.
        return call( () -> dao().paramValueList( object( contractId, objectId ).getId() ) );
    }

    @Override
    public EntityAttr objectParameterGet( int contractId, int objectId, int paramId ) throws BGException {
        return call( () -> {
            // Called only for its existence check; the result is not needed.
            object( contractId, objectId );
            boolean list = param( paramId ).getType() == ContractObjectDao.TYPE_LIST;
            String[] value = dao().paramValueGet( objectId, paramId );
            // No stored value yields null for both kinds of parameter.
            if( value == null ) {
                return null;
            }
            if( !list ) {
                return new EntityAttrText( objectId, paramId, value[0] );
            }
            // value[0] is parsed as the list-value id, value[2] is the joined list title, and
            // value[1] holds the custom text that applies when the id is 0.
            EntityAttrList result = new EntityAttrList( objectId, paramId, Utils.parseInt( value[0] ), value[2] );
            result.setCustomValue( value[1] );
            return result;
        } );
    }

    @Override
    public void objectParameterListUpdate( int contractId, EntityAttrList value ) throws BGException {
        run( () -> {
            object( contractId, value.getEntityId() );
            if( param( value.getEntityAttrSpecId() ).getType() != ContractObjectDao.TYPE_LIST ) {
                throw new BGMessageException( "Параметр " + value.getEntityAttrSpecId() + " - не список" );
            }
            // Negative deletes the stored value; 0 stores val '0' with the custom text, which
            // paramValueList later shows; positive stores the id with an empty custom value, e.g.
            // 5 stores val '5' and custom ''.
            dao().paramValueUpdate( value.getEntityId(), value.getEntityAttrSpecId(), value.getValue() < 0 ? null : String.valueOf( value.getValue() ),
                                    value.getValue() == 0 ? value.getCustomValue() : "" );
        } );
    }

    @Override
    public void objectParameterUpdate( int contractId, int objectId, int paramId, String value ) throws BGException {
        run( () -> {
            object( contractId, objectId );
            if( param( paramId ).getType() == ContractObjectDao.TYPE_LIST ) {
                throw new BGMessageException( "Параметр " + paramId + " - список" );
            }
            // A blank value removes the stored value; otherwise it is saved trimmed, e.g. '  abc '
            // becomes 'abc'.
            dao().paramValueUpdate( objectId, paramId, Utils.isBlankString( value ) ? null : value.trim(), "" );
        } );
    }

    @Override
    public List<ObjectStatus> objectStatusList( int objectId ) throws BGException {
        return call( () -> dao().statusList( objectId ) );
    }

    @Override
    public void objectStatusChange( int objectId, int statusId, Date dateFrom, String comment ) throws BGException {
        run( () -> dao().statusChange( objectId, statusId, dateFrom, comment ) );
    }

    /**
     * A new DAO for every use, so no DAO state outlives a single operation.
     */
    private ContractObjectDao dao() {
        return new ContractObjectDao( getConnection() );
    }

    private ContractObject object( int contractId, int objectId ) throws Exception {
        ContractObject object = dao().objectGet( contractId, objectId );
        if( object == null ) {
            throw new BGMessageException( "Объект " + objectId + " договора " + contractId + " не найден" );
        }
        return object;
    }

    private ObjectParameterGroupAttr param( int id ) throws Exception {
        ObjectParameterGroupAttr param = dao().paramGet( id );
        if( param == null ) {
            throw new BGMessageException( "Параметр объекта не найден: " + id );
        }
        return param;
    }

    private void run( ThrowingRunnable call ) throws BGException {
        // Adapts a void action to call by returning null, so both share the same error handling.
        call( () -> {
            call.run();
            return null;
        } );
    }

    /**
     * Выполняет call; ошибки, кроме BGException, приходят клиенту с их текстом.
     */
    private <T> T call( ThrowingSupplier<T> call ) throws BGException {
        try {
            return call.get();
        }
        catch( BGException e ) {
            // Rethrown as is, keeping its own message for the caller.
            throw e;
        }
        catch( Exception e ) {
            // Logged here because the replacement exception carries only the message text, not the
            // original exception.
            logError( e );
            throw new BGException( "Ошибка сервера: " + e.getMessage() );
        }
    }
}
