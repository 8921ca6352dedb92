package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Тарифный план со всеми данными; клиент получает их XML-действием TariffPlanInfo.
 */
public class TariffPlanData
    extends TariffPlan {
}
