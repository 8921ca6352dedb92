package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Статус договора.
 */
public class Status
    extends IdTitle {
}
