/*
 * Exposes contract operations as a web service: reading contracts, finding one by title and
 * deleting it, listing and reading contract parameters, updating typed parameter values, and
 * reading or deleting contract patterns. Every method runs its body through call, which passes a
 * BGException on unchanged and logs any other exception before rethrowing it as a BGException that
 * carries its message. The parameter update methods first go through dao, which checks the value's
 * parameter type before anything is written. DAOs are created per call over getConnection(), and
 * ContractDao also receives the inherited userId.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractArchiveDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.function.ThrowingSupplier;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import seltevo.billing.server.contract.bean.ContractCardManager;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService" )
public class ContractServiceImpl
    extends AbstractService
    implements ContractService {

    @Override
    public Contract contractGet( int contractId ) throws BGException {
        return call( () -> new ContractDao( getConnection(), userId ).get( contractId ) );
    }

    @Override
    public Contract contractGetByTitle( String title ) throws BGException {
        return call( () -> {
            ContractDao dao = new ContractDao( getConnection(), userId );
            int contractId = dao.getIdByTitle( title );
            // A getIdByTitle result above 0 counts as found. A result of 0 or less gives null
            // rather than an exception, so clients must check for null.
            return contractId > 0 ? dao.get( contractId ) : null;
        } );
    }

    @Override
    public void contractDelete( int contractId, boolean saveCopy, String archiveFolder ) throws BGException {
        // The contract is read first and the archive copy is written before delete runs, so the
        // serialized card still reflects the live contract. If the folder check, the serialization
        // or archiveDao.add throws, the lambda stops and delete is never reached.
        call( () -> {
            ContractDao contractDao = new ContractDao( getConnection(), userId );
            Contract contract = contractDao.get( contractId );
            if( contract == null ) {
                throw new BGMessageException( "Договор не найден: " + contractId );
            }
            if( saveCopy ) {
                ContractArchiveDao archiveDao = new ContractArchiveDao( getConnection() );
                // archiveFolder must equal one of the entries returned by folderPaths(). Any other
                // name stops the deletion with a message that includes the given folder.
                if( !archiveDao.folderPaths().contains( archiveFolder ) ) {
                    throw new BGMessageException( "Папка архива не найдена: " + archiveFolder );
                }
                String data = XMLUtils.serializeToString( new ContractCardManager( getConnection() ).contractData( contractId ), true );
                archiveDao.add( archiveFolder, contractId, contract.getTitle(), data );
            }
            contractDao.delete( contractId );
            // ThrowingSupplier must return a value, so methods with no result return null here and
            // ignore what call returns.
            return null;
        } );
    }

    @Override
    public List<ContractCard> contractCardList( int contractId ) throws BGException {
        return call( () -> new ContractCardManager( getConnection() ).cardList() );
    }

    @Override
    public List<ContractParameter> contractParameterList( int contractId ) throws BGException {
        return call( () -> new ContractParameterDao( getConnection() ).list( contractId ) );
    }

    @Override
    public EntityAttr contractParameterGet( int contractId, int parameterId ) throws BGException {
        return call( () -> {
            ContractParameterDao dao = new ContractParameterDao( getConnection() );
            // The parameter's stored type code is read with a separate getType query and then
            // passed to get together with both ids.
            return dao.get( contractId, parameterId, dao.getType( parameterId ) );
        } );
    }

    @Override
    public void contractParameterEmailUpdate( int contractId, EntityAttrEmail value ) throws BGException {
        call( () -> {
            // dao() rejects the value before updateEmail runs if its spec id does not belong to an
            // EMAIL-type parameter.
            dao( value, EntitySpecAttrType.EMAIL ).updateEmail( contractId, value );
            return null;
        } );
    }

    @Override
    public void contractParameterListUpdate( int contractId, EntityAttrList value ) throws BGException {
        call( () -> {
            dao( value, EntitySpecAttrType.LIST ).updateList( contractId, value );
            return null;
        } );
    }

    @Override
    public void contractParameterMultiListUpdate( int contractId, EntityAttrMultiList value ) throws BGException {
        call( () -> {
            dao( value, EntitySpecAttrType.MULTI_LIST ).updateMultiList( contractId, value );
            return null;
        } );
    }

    @Override
    public void contractParameterAddressUpdate( int contractId, EntityAttrAddress value ) throws BGException {
        call( () -> {
            ContractParameterDao dao = dao( value, EntitySpecAttrType.ADDRESS );
            String address = null;
            // The address text is built only for a positive house id; otherwise null is passed to
            // updateAddress. For example, house address "A", flat " 12 " and a blank room give "A,
            // кв. 12".
            if( value.getHouseId() > 0 ) {
                address = new AddressDao( getConnection() ).houseAddress( value.getHouseId() );
                // A positive house id that houseAddress cannot resolve stops the update with a
                // message naming that id.
                if( address == null ) {
                    throw new BGMessageException( "Дом не найден: " + value.getHouseId() );
                }
                address += (value.getFlat().isBlank() ? "" : ", кв. " + value.getFlat().trim())
                           + (value.getRoom().isBlank() ? "" : ", комн. " + value.getRoom().trim());
            }
            dao.updateAddress( contractId, value, address );
            return null;
        } );
    }

    @Override
    public ContractPattern contractPatternGet( int patternId ) throws BGException {
        return call( () -> new ContractPatternDao( getConnection() ).getPattern( patternId ) );
    }

    @Override
    public void contractPatternDelete( int patternId ) throws BGException {
        call( () -> {
            new ContractPatternDao( getConnection() ).delete( patternId );
            return null;
        } );
    }

    /**
     * DAO параметров, проверив, что параметр значения есть и он типа type.
     */
    private ContractParameterDao dao( EntityAttr value, EntitySpecAttrType type ) throws Exception {
        ContractParameterDao dao = new ContractParameterDao( getConnection() );
        // The stored type is compared with type.getCode(), so the database codes and the enum
        // codes must use the same numbering. On a mismatch, the message names the spec id and
        // type.getTitle().
        if( dao.getType( value.getEntityAttrSpecId() ) != type.getCode() ) {
            throw new BGMessageException( "Параметр " + value.getEntityAttrSpecId() + " - не " + type.getTitle() );
        }
        return dao;
    }

    /**
     * Выполняет call; ошибки, кроме BGException, приходят клиенту с их текстом.
     */
    private <T> T call( ThrowingSupplier<T> call ) throws BGException {
        try {
            return call.get();
        }
        catch( BGException e ) {
            throw e;
        }
        catch( Exception e ) {
            // Other exceptions, such as SQL, XML or runtime failures, are logged here. The client
            // receives only the prefixed message text, and the stack trace stays in the log.
            logError( e );
            throw new BGException( "Ошибка сервера: " + e.getMessage() );
        }
    }
}
