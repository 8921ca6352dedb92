package ru.seltevo.bgbilling.kernel.contract.autopayment.common.service;

import java.math.BigDecimal;

import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Автоплатеж договора: разрешение с историей, текущий режим, ручной автоплатеж.
 */
@WebService
@XmlSeeAlso( ContractAutopayment.class )
public interface ContractAutopaymentService {

    /**
     * True while the contract has an enabling period with no end.
     */
    public boolean isEnabled( int contractId ) throws BGException;

    /**
     * Разрешает или запрещает автоплатеж, отмечая это в истории.
     */
    public void setEnabled( int contractId, boolean enabled ) throws BGException;

    /**
     * История разрешения: периоды, пересекающие period (null - все); sort - "dateFrom:1" (1 - новые
     * первыми, 0 - старые первыми).
     */
    public SearchResult<ContractAutopayment> searchContractAutopayment( int contractId, Period period, String[] sort, Page page )
        throws BGException;

    /**
     * Текущий режим; режима нет - OFF.
     */
    public Autopayment getAutopaymentCurrentMode( int contractId ) throws BGException;

    /**
     * Выключает автоплатеж (режим OFF).
     */
    public void autopaymentDeactivate( int contractId ) throws BGException;

    /**
     * Платёж по договору на сумму sum (больше нуля), если автоплатеж разрешён.
     */
    public void doManualAutopayment( int contractId, BigDecimal sum ) throws BGException;
}
