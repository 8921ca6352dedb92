package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;

/**
 * Платежи договоров.
 */
@WebService
public interface PaymentService {

    /**
     * Типы платежей по названию.
     *
     * @param flag только типы с этими битами флагов; null - любые
     * @param parentId родительский тип (0 - верхний уровень)
     */
    public List<PaymentType> paymentTypeList( Integer flag, int parentId ) throws BGException;
}
