/*
 * Bean for a tariff plan with a used flag, plus a small builder that sets its title and flag.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план: код, название и признак использования.
 */
public class TariffPlan
    extends IdTitle {

    private boolean used;

    public boolean isUsed() {
        return used;
    }

    public void setUsed( boolean used ) {
        this.used = used;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fills a single TariffPlan, and build returns that same object, so setters called after build
     * change the plan already returned. The builder has no setter for the code.
     */
    public static class Builder {

        private final TariffPlan plan = new TariffPlan();

        public Builder setTitle( String title ) {
            plan.setTitle( title );
            return this;
        }

        public Builder setUsed( boolean used ) {
            plan.setUsed( used );
            return this;
        }

        public TariffPlan build() {
            return plan;
        }
    }
}
