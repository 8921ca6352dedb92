package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

/**
 * Группа тарифов с её тарифными планами.
 */
public class TariffGroup
    extends IdTitle {

    private List<TariffGroupTariff> planList = new ArrayList<>();

    public List<TariffGroupTariff> getPlanList() {
        return planList;
    }

    public void setPlanList( List<TariffGroupTariff> planList ) {
        this.planList = planList;
    }
}
