/*
 * Exposes contract autopayment as a web service. Every method runs its work through call, which
 * gives a lambda a new ContractAutopaymentDao on the request connection and turns SQLException
 * into the error that AbstractService builds. The userId field, not declared here, is recorded as
 * the user who enabled, disabled or paid. A manual autopayment checks the sum, then the
 * permission, and only then writes a payment through PaymentDao.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.service;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService" )
public class ContractAutopaymentServiceImpl
    extends AbstractService
    implements ContractAutopaymentService {

    /**
     * Lets the lambdas passed to call throw SQLException and BGException; void operations return
     * null.
     */
    private interface Call<T> {
        T run( ContractAutopaymentDao dao ) throws SQLException, BGException;
    }

    @Override
    public boolean isEnabled( int contractId ) throws BGException {
        return call( dao -> dao.isEnabled( contractId ) );
    }

    @Override
    public void setEnabled( int contractId, boolean enabled ) throws BGException {
        call( dao -> {
            dao.setEnabled( contractId, enabled, userId );
            return null;
        } );
    }

    @Override
    public SearchResult<ContractAutopayment> searchContractAutopayment( int contractId, Period period, String[] sort, Page page )
        throws BGException {
        return call( dao -> dao.search( contractId, period, sort, page ) );
    }

    @Override
    public Autopayment getAutopaymentCurrentMode( int contractId ) throws BGException {
        return call( dao -> dao.getMode( contractId ) );
    }

    @Override
    public void autopaymentDeactivate( int contractId ) throws BGException {
        call( dao -> {
            dao.deleteMode( contractId );
            return null;
        } );
    }

    @Override
    public void doManualAutopayment( int contractId, BigDecimal sum ) throws BGException {
        // The sum is checked before any database access: null, zero and negative sums are all
        // rejected.
        if( sum == null || sum.signum() <= 0 ) {
            throw new BGMessageException( "Сумма автоплатежа должна быть больше нуля" );
        }
        call( dao -> {
            // The payment is written only while the contract has an open permission period.
            if( !dao.isEnabled( contractId ) ) {
                throw new BGMessageException( "Автоплатеж договора запрещен" );
            }
            // The payment is dated now and signed with the current user; PaymentDao uses the same
            // getConnection as the check above.
            new PaymentDao( getConnection() ).update( Payment.builder().setContractId( contractId ).setUserId( userId ).setDate( new Date() )
                .setSum( sum ).setComment( "Ручной автоплатеж" ).build() );
            return null;
        } );
    }

    private <T> T call( Call<T> call ) throws BGException {
        try {
            // BGException from the lambda passes through unchanged; only SQLException is
            // converted.
            return call.run( new ContractAutopaymentDao( getConnection() ) );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
