/*
 * Bean for a group of tariff plans: its position, transfer mode, days forward, domain and the
 * plans in the group. The setters store values as given, with no range checks.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа тарифных планов (transferMode - переход с 1 - сегодня, 4 - завтра, 2 - начала недели,
 * 3 - начала месяца; domainId 0 - любой домен).
 */
public class TariffGroup
    extends IdTitle {

    private int pos;
    /**
     * A new group starts in mode 1.
     */
    private int transferMode = 1;
    private int daysForward;
    private int domainId;
    /**
     * The getter returns this live list, so callers that change it change the group; the setter
     * replaces the reference.
     */
    private List<TariffGroupTariff> planList = new ArrayList<>();

    public int getPos() {
        return pos;
    }

    public void setPos( int pos ) {
        this.pos = pos;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public void setTransferMode( int transferMode ) {
        this.transferMode = transferMode;
    }

    public int getDaysForward() {
        return daysForward;
    }

    public void setDaysForward( int daysForward ) {
        this.daysForward = daysForward;
    }

    public int getDomainId() {
        return domainId;
    }

    public void setDomainId( int domainId ) {
        this.domainId = domainId;
    }

    public List<TariffGroupTariff> getPlanList() {
        return planList;
    }

    public void setPlanList( List<TariffGroupTariff> planList ) {
        this.planList = planList;
    }
}
