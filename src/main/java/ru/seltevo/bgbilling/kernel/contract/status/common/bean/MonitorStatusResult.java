/*
 * Carries one row of the status monitor as a read-only value filled through the full constructor.
 * With FIELD access, JAXB reads and writes the private fields directly, which is why the class
 * needs no setters.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.math.BigDecimal;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Строка монитора статусов: договор, его текущий статус с периодом (дд.мм.гггг, пусто - без
 * конца) и сальдо.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class MonitorStatusResult {

    private int contractId;
    private String contractTitle;
    private String contractComment;
    /**
     * The status and both dates arrive as ready-to-display text, not as codes or Date values.
     */
    private String status;
    private String statusDate;
    private String statusDateTo;
    /**
     * Kept as BigDecimal so money amounts are not rounded by binary floating point.
     */
    private BigDecimal saldo;

    /**
     * A no-argument constructor for JAXB, which creates the object empty and then fills the
     * fields.
     */
    public MonitorStatusResult() {
    }

    public MonitorStatusResult( int contractId, String contractTitle, String contractComment, String status, String statusDate,
                                String statusDateTo, BigDecimal saldo ) {
        this.contractId = contractId;
        this.contractTitle = contractTitle;
        this.contractComment = contractComment;
        this.status = status;
        this.statusDate = statusDate;
        this.statusDateTo = statusDateTo;
        this.saldo = saldo;
    }

    public int getContractId() {
        return contractId;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public String getContractComment() {
        return contractComment;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public String getStatusDateTo() {
        return statusDateTo;
    }

    public BigDecimal getSaldo() {
        return saldo;
    }
}
