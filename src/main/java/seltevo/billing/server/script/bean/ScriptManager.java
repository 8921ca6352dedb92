package seltevo.billing.server.script.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.server.bean.EventScriptDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Скрипты поведения договоров.
 */
public class ScriptManager {

    private final Connection con;

    public ScriptManager( Connection con ) {
        this.con = con;
    }

    public List<IdTitle> getScriptList() throws SQLException {
        return new EventScriptDao( con ).scriptList();
    }
}
