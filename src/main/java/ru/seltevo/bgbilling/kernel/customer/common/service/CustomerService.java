package ru.seltevo.bgbilling.kernel.customer.common.service;

import java.util.List;

import jakarta.jws.WebService;

/**
 * Контрагенты договоров.
 */
@WebService
public interface CustomerService {

    /**
     * Адреса e-mail контрагента customerId, а при customerId &lt; 1 - контрагента, привязанного к
     * договору contractId сейчас (нет такого - пустой список).
     */
    public List<String> customerEmails( int customerId, int contractId ) throws Exception;
}
