/*
 * Lists the account types of one Voice module instance by querying voice_account_spec directly for
 * the request's moduleId. Results are sorted by title and returned as id-title pairs.
 */
package ru.seltevo.bgbilling.modules.voice.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService")
public class VoiceAccountServiceImpl extends AbstractService implements VoiceAccountService {

    @Override
    public List<IdTitle> voiceAccountSpecTitleList() throws BGException {
        List<IdTitle> result = new ArrayList<>();
        // There is no DAO here. The statement and its result set are closed by try-with-resources,
        // and the connection belongs to the request.
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title FROM voice_account_spec WHERE mid=? ORDER BY title" ) ) {
            ps.setInt( 1, moduleId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    // Column 1 is the id and column 2 is the title, in the order they appear in
                    // the SELECT.
                    result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
                }
            }
        }
        catch( SQLException e ) {
            // On failure error() is thrown, and any rows already collected are dropped.
            throw error( e );
        }
        return result;
    }
}
