/*
 * A web service that runs server-side loader utilities by class name and lists contract patterns.
 * doUtil creates the named LoaderUtil through its no-argument constructor, parses the JSON
 * settings and hands them to the utility together with the inherited connection and user id.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.service;

import java.util.List;

import jakarta.jws.WebService;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.ContractLoaderService;
import ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderUtil;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.loader.common.service.ContractLoaderService")
public class ContractLoaderServiceImpl extends AbstractService implements ContractLoaderService {

    @Override
    public String doUtil( String serverUtilClassName, String data, String configJson ) throws BGException {
        LoaderUtil util;
        try {
            // Any failure here becomes a message naming the class. That covers an unknown class, a
            // class that is not a LoaderUtil, and one without a public no-argument constructor.
            util = (LoaderUtil)Class.forName( serverUtilClassName ).getConstructor().newInstance();
        }
        catch( Exception e ) {
            throw new BGMessageException( "Утилита не найдена: " + serverUtilClassName );
        }
        try {
            // Malformed configJson fails inside this block and is reported like any other utility
            // error.
            return util.doUtil( getConnection(), userId, data, new JSONObject( configJson ) );
        }
        catch( BGException e ) {
            // A BGException passes through unchanged, so the client sees the utility's own
            // message.
            throw e;
        }
        catch( Exception e ) {
            logError( e );
            throw new BGException( "Ошибка выполнения утилиты: " + e.getMessage() );
        }
    }

    @Override
    public List<IdTitle> getContractPatternList() throws BGException {
        try {
            return new ContractPatternDao( getConnection() ).contractPatternTitles( true );
        }
        catch( Exception e ) {
            throw error( e );
        }
    }
}
