package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;

/**
 * Периоды статусов договоров (contract_status, date2 NULL - бессрочно).
 */
public class ContractStatusDao {

    private final Connection con;

    public ContractStatusDao( Connection con ) {
        this.con = con;
    }

    /**
     * Ставит статус с даты status.dateFrom по status.dateTo (null - бессрочно): периоды,
     * начинающиеся с этой даты и позже, удаляются, действующий на эту дату период заканчивается
     * днём раньше.
     *
     * @param processEvent передать смену статуса обработчикам событий (в сервере их пока нет)
     */
    public void changeStatus( ContractStatus status, int userId, boolean processEvent ) throws SQLException {
        Date dateFrom = TimeUtils.convertDateToSqlDate( status.getDateFrom() );
        // Order matters. Example: an open period runs from 1 March and a new status starts 10 May.
        // Periods starting on or after 10 May are deleted, the March period is cut to end 9 May,
        // then the new row is added. Trimming before deleting would give later periods an end
        // before their start.
        update( "DELETE FROM contract_status WHERE cid=? AND date1>=?", status.getContractId(), dateFrom );
        update( "UPDATE contract_status SET date2=DATE_SUB(?, INTERVAL 1 DAY) WHERE cid=? AND (date2 IS NULL OR date2>=?)", dateFrom,
                status.getContractId(), dateFrom );
        // A null dateTo is stored as NULL, an open-ended period.
        update( "INSERT INTO contract_status (cid, status, date1, date2, user_id, comment) VALUES (?, ?, ?, ?, ?, ?)", status.getContractId(),
                status.getStatus(), dateFrom, TimeUtils.convertDateToSqlDate( status.getDateTo() ), userId, status.getComment() );
    }

    private void update( String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            for( int i = 0; i < values.length; i++ ) {
                ps.setObject( i + 1, values[i] );
            }
            ps.executeUpdate();
        }
    }
}
