/*
 * Exposes contract status operations as a web service: listing status names, changing the status
 * of a batch of contracts, recalculating the balance of every contract, and running the status
 * monitor search. The listing and balance methods query the database directly through statements
 * on getConnection(). Status changes and the search go through ContractStatusDao and
 * ContractStatusMonitorDao instead. SQLException is turned into BGException through error, and the
 * inherited userId is passed with each status change.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusMonitorDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService" )
public class ContractStatusServiceImpl
    extends AbstractService
    implements ContractStatusService {

    @Override
    public List<Status> getStatusList( boolean all ) throws BGException {
        List<Status> result = new ArrayList<>();
        // The statement and result set are both closed by try-with-resources, and rows are ordered
        // by id, so the returned list keeps a stable order between calls.
        try( Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery( "SELECT id, title FROM contract_status_list ORDER BY id" ) ) {
            while( rs.next() ) {
                result.add( new Status( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
        return result;
    }

    @Override
    public List<Status> statusList() throws BGException {
        // Delegates to getStatusList with all set to false.
        return getStatusList( false );
    }

    @Override
    public void contractStatusChange( int[] contractIds, int statusId, Date dateFrom, Date dateTo, String comment ) throws BGException {
        try {
            ContractStatusDao dao = new ContractStatusDao( getConnection() );
            // Every contract gets the same status, period and comment, and the third argument true
            // is passed each time. If one change throws, the loop stops, and this method does not
            // undo changes already made for earlier ids in the array.
            for( int contractId : contractIds ) {
                dao.changeStatus( ContractStatus.builder().setContractId( contractId ).setStatus( statusId ).setDateFrom( dateFrom ).setDateTo( dateTo )
                    .setComment( comment ).build(), userId, true );
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void createBalanceDump() throws BGException {
        // All ids are collected and the result set is closed before any balance is set. This way
        // the setBalance calls never run while this query's cursor is still open on the shared
        // connection.
        List<Integer> contractIds = new ArrayList<>();
        try( Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery( "SELECT id FROM contract" ) ) {
            while( rs.next() ) {
                contractIds.add( rs.getInt( 1 ) );
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
        // ScriptUtils is built from the global setup and the same connection, and
        // try-with-resources closes it after the loop ends or fails.
        try( ScriptUtils su = new ScriptUtils( Setup.getSetup(), getConnection() ) ) {
            // A single timestamp is taken before the loop, so every contract's balance is set for
            // the same moment. An empty contract table leads to no setBalance calls.
            Date now = new Date();
            for( int contractId : contractIds ) {
                su.setBalance( contractId, now );
            }
        }
    }

    @Override
    public SearchResult<MonitorStatusResult> contractSearch( int mode, int statusPeriod, String unit, Set<Integer> labels, Set<Integer> notLabels,
                                                             String statusIds, String saldoFrom, String saldoTo, String sort, int subContracts,
                                                             Page page, int saldoMonths, BigDecimal saldo, Set<Integer> serviceIds, float serviceMax,
                                                             int balanceLimit, int balancePrevLimit ) throws BGException {
        try {
            // All filter arguments are passed to search unchanged and in the same order, so string
            // ranges such as saldoFrom and saldoTo are interpreted by the DAO, not here.
            return new ContractStatusMonitorDao( getConnection() ).search( mode, statusPeriod, unit, labels, notLabels, statusIds, saldoFrom, saldoTo,
                                                                           sort, subContracts, page, saldoMonths, saldo, serviceIds, serviceMax,
                                                                           balanceLimit, balancePrevLimit );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
