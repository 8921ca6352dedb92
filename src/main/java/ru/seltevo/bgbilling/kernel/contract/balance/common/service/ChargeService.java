package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;

/**
 * Начисления договоров.
 */
@WebService
public interface ChargeService {

    /**
     * Типы начислений по названию.
     *
     * @param flag только типы с этими битами флагов (1 - для тарифных опций); null - любые
     * @param parentId родительский тип (0 - верхний уровень)
     * @param allLevels типы всех уровней, parentId не учитывается
     */
    public List<ChargeType> chargeTypeList( Integer flag, int parentId, boolean allLevels ) throws BGException;
}
