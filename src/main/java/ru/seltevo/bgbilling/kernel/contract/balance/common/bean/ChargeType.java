package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип начисления (расхода).
 */
public class ChargeType
    extends IdTitle {
}
