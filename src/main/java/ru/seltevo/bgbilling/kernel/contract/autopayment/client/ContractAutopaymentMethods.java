package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;

/**
 * Действия с режимом автоплатежа договора, которые вкладка автоплатежа передаёт панели текущего
 * режима.
 */
public interface ContractAutopaymentMethods {

    /**
     * Implemented by ContractAutopaymentTabPanel, which forwards each call to
     * ContractAutopaymentService.
     */
    public Autopayment getAutopaymentCurrentMode( int contractId ) throws Exception;

    public void autopaymentDeactivate( int contractId ) throws Exception;

    public void doManualAutopayment( int contractId, BigDecimal sum ) throws Exception;
}
