/*
 * Lists contract parameter groups as id and title pairs through ServerUtils.idTitleList, sorted by
 * title with id breaking ties.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Названия групп параметров договора (contract_parameter_group).
 */
public class ContractParameterGroupNameDao {

    private final Connection con;

    public ContractParameterGroupNameDao( Connection con ) {
        this.con = con;
    }

    public List<IdTitle> list() throws SQLException {
        return ServerUtils.idTitleList( con, "SELECT id, title FROM contract_parameter_group ORDER BY title, id" );
    }
}
