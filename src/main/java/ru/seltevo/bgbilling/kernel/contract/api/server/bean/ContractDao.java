package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Договоры в таблице contract. Соединение принадлежит вызывающему: close() его не закрывает.
 */
public class ContractDao
    implements AutoCloseable {

    /** Таблицы значений параметров договора, по типам параметров. */
    static final String[] PARAMETER_TABLES = { "contract_parameter_type_1", "contract_parameter_type_2", "contract_parameter_type_3",
                                               "contract_parameter_type_4", "contract_parameter_type_5", "contract_parameter_type_6",
                                               "contract_parameter_type_7" };

    private final Connection con;
    protected final int userId;

    public ContractDao( Connection con, int userId ) {
        this.con = con;
        this.userId = userId;
    }

    /**
     * Договор, либо null.
     */
    public Contract get( int contractId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, comment, date1, date2, person_type, domain_id FROM contract WHERE id=?" ) ) {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() ) {
                if( !rs.next() ) {
                    return null;
                }
                Contract contract = new Contract();
                contract.setId( rs.getInt( 1 ) );
                contract.setTitle( rs.getString( 2 ) );
                contract.setComment( rs.getString( 3 ) );
                contract.setDateFrom( rs.getDate( 4 ) );
                contract.setDateTo( rs.getDate( 5 ) );
                contract.setPersonType( rs.getInt( 6 ) );
                contract.setDomainId( rs.getInt( 7 ) );
                return contract;
            }
        }
    }

    /**
     * Код договора с номером title, либо 0.
     */
    public int getIdByTitle( String title ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE title=? ORDER BY id LIMIT 1" ) ) {
            ps.setString( 1, title );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    /**
     * Удаляет договор и значения его параметров.
     */
    public void delete( int contractId ) throws SQLException {
        for( String table : PARAMETER_TABLES ) {
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE cid=?" ) ) {
                ps.setInt( 1, contractId );
                ps.executeUpdate();
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract WHERE id=?" ) ) {
            ps.setInt( 1, contractId );
            ps.executeUpdate();
        }
    }

    @Override
    public void close() {
    }
}
