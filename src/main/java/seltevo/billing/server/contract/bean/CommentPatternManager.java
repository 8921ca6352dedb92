/*
 * Rebuilds a contract's comment from its comment pattern. updateContractComment finds the pattern
 * through the contract's comment_pattern_id and loads, as JSON, the data of the customer linked to
 * the contract at the current moment. It replaces each ${...} with the value at that JSON pointer
 * and writes the trimmed result back to the contract. getContractCommentPatternList returns the
 * patterns' ids and titles, sorted by title.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны комментария договора (таблица contract_comment_pattern). Шаблон договора задан его
 * полем comment_pattern_id (0 - нет); в тексте шаблона ${указатель JSON} заменяется значением из
 * данных клиента договора, например "${/customer/last_name} ${/customer/first_name}".
 */
public class CommentPatternManager {

    /**
     * Group 1 is the text between ${ and the first }, so a pointer cannot itself contain }.
     */
    private static final Pattern VARIABLE = Pattern.compile( "\\$\\{([^}]*)\\}" );

    private final Connection con;

    public CommentPatternManager( Connection con ) {
        this.con = con;
    }

    /**
     * Пересоставляет комментарий договора по его шаблону; договор без шаблона не меняется.
     */
    public void updateContractComment( int contractId ) throws Exception {
        String pattern = null;
        try( PreparedStatement ps = con.prepareStatement( "SELECT p.pattern FROM contract c JOIN contract_comment_pattern p ON p.id=c.comment_pattern_id"
                                                          + " WHERE c.id=?" ) ) {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    pattern = rs.getString( 1 );
                }
            }
        }
        // A null here means there was no row, meaning no pattern or no such contract, or a null
        // pattern column; in every one of these cases nothing is written.
        if( pattern == null ) {
            return;
        }
        CustomerDao customerDao = new CustomerDao( con );
        Optional<CustomerLink> link = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
        // Without a current customer link, every variable resolves to an empty string and only the
        // fixed text remains.
        JSONObject data = link.isPresent() ? customerDao.getCustomerDataJson( link.get().getCustomerId() ) : new JSONObject();

        StringBuilder comment = new StringBuilder();
        Matcher matcher = VARIABLE.matcher( pattern );
        while( matcher.find() ) {
            // optQuery returns null when the pointer points to nothing, and such a variable is
            // replaced by an empty string.
            Object value = data.optQuery( matcher.group( 1 ) );
            // quoteReplacement stops $ and \ in customer data from being read as group references.
            matcher.appendReplacement( comment, Matcher.quoteReplacement( value == null ? "" : String.valueOf( value ) ) );
        }
        matcher.appendTail( comment );

        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET comment=? WHERE id=?" ) ) {
            // Trimming removes the spaces left at either end by empty variables; "${/a} ${/b}"
            // with only b set to "x" gives "x".
            ps.setString( 1, comment.toString().trim() );
            ps.setInt( 2, contractId );
            ps.executeUpdate();
        }
    }

    public List<IdTitle> getContractCommentPatternList() throws SQLException {
        return ServerUtils.idTitleList( con, "SELECT id, title FROM contract_comment_pattern ORDER BY title, id" );
    }
}
