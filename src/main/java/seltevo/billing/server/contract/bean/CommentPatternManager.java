package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны комментария договора (contract_comment_pattern).
 */
public class CommentPatternManager {

    private final Connection con;

    public CommentPatternManager( Connection con ) {
        this.con = con;
    }

    public List<IdTitle> getContractCommentPatternList() throws SQLException {
        return ServerUtils.idTitleList( con, "SELECT id, title FROM contract_comment_pattern ORDER BY title, id" );
    }
}
