/*
 * Describes one tariff option with its availability rules and activation modes.
 * TariffOptionDao.list fills everything except the mode list, which only TariffOptionDao.get
 * loads. TariffOptionDao.update stores the id sets as text columns and brings the stored modes in
 * line with activateModeList. The Builder fills one instance field by field and hands out that
 * same instance.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифная опция: тарифные планы и метки договоров, которым она доступна, режимы активации,
 * опции, от которых она зависит и с которыми несовместима, видимость в веб-статистике, тексты и
 * конфигурация. enable - доступна ли опция договору (в списке доступных опций).
 */
public class TariffOption
    extends IdTitle {

    /**
     * Tariff plan ids the option belongs to. The DAO keeps it in the tariff_ids text column and
     * rebuilds it with Utils.toIntegerSet on read.
     */
    private Set<Integer> tariffIdSet = new HashSet<>();
    private Set<Integer> contractLabels = new HashSet<>();
    /**
     * Empty after TariffOptionDao.list. TariffOptionDao.update deletes stored modes whose positive
     * id is not in this list, updates those that are and inserts entries with id <= 0.
     */
    private List<TariffOptionActivateMode> activateModeList = new ArrayList<>();
    /**
     * Ids of other options, as is incompatible below; both are stored and read like tariffIdSet.
     */
    private Set<Integer> depends = new HashSet<>();
    private Set<Integer> incompatible = new HashSet<>();
    private boolean hideForWeb;
    /**
     * Plain int; the DAO stores whatever value is set, without checking it against 0 or 1.
     */
    private int hideForContractGroupsMode;
    private Set<Integer> hideForContractLabels = new HashSet<>();
    private String comment;
    private String description;
    private String config;
    /**
     * Defaults to true and has no column in TariffOptionDao, so options read from the database are
     * enabled until code sets otherwise. The Builder has no setter for it.
     */
    private boolean enable = true;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the live set, not a copy, so adding to it changes the option.
     */
    public Set<Integer> getTariffIdSet() {
        return tariffIdSet;
    }

    public void setTariffIdSet( Set<Integer> tariffIdSet ) {
        this.tariffIdSet = tariffIdSet;
    }

    public Set<Integer> getContractLabels() {
        return contractLabels;
    }

    public void setContractLabels( Set<Integer> contractLabels ) {
        this.contractLabels = contractLabels;
    }

    public List<TariffOptionActivateMode> getActivateModeList() {
        return activateModeList;
    }

    public void setActivateModeList( List<TariffOptionActivateMode> activateModeList ) {
        this.activateModeList = activateModeList;
    }

    public Set<Integer> getDepends() {
        return depends;
    }

    public void setDepends( Set<Integer> depends ) {
        this.depends = depends;
    }

    public Set<Integer> getIncompatible() {
        return incompatible;
    }

    public void setIncompatible( Set<Integer> incompatible ) {
        this.incompatible = incompatible;
    }

    public boolean isHideForWeb() {
        return hideForWeb;
    }

    public void setHideForWeb( boolean hideForWeb ) {
        this.hideForWeb = hideForWeb;
    }

    /**
     * Совпадение меток договора для скрытия: 0 - любая из меток (ИЛИ), 1 - все (И).
     */
    public int getHideForContractGroupsMode() {
        return hideForContractGroupsMode;
    }

    public void setHideForContractGroupsMode( int hideForContractGroupsMode ) {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
    }

    public Set<Integer> getHideForContractLabels() {
        return hideForContractLabels;
    }

    public void setHideForContractLabels( Set<Integer> hideForContractLabels ) {
        this.hideForContractLabels = hideForContractLabels;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig( String config ) {
        this.config = config;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable( boolean enable ) {
        this.enable = enable;
    }

    /**
     * Every setter writes straight into the single option created with the builder. build returns
     * that instance without copying, so calls on the builder after build still change the returned
     * option.
     */
    public static class Builder {

        private final TariffOption option = new TariffOption();

        public Builder setId( int id ) {
            // setId and setTitle go through the IdTitle setters; the other setters assign fields
            // directly.
            option.setId( id );
            return this;
        }

        public Builder setTitle( String title ) {
            option.setTitle( title );
            return this;
        }

        /**
         * Stores the given set itself; passing null replaces the default empty set with null.
         */
        public Builder setTariffIdSet( Set<Integer> tariffIdSet ) {
            option.tariffIdSet = tariffIdSet;
            return this;
        }

        public Builder setContractLabels( Set<Integer> contractLabels ) {
            option.contractLabels = contractLabels;
            return this;
        }

        public Builder setActivateModeList( List<TariffOptionActivateMode> activateModeList ) {
            option.activateModeList = activateModeList;
            return this;
        }

        public Builder setDepends( Set<Integer> depends ) {
            option.depends = depends;
            return this;
        }

        public Builder setIncompatible( Set<Integer> incompatible ) {
            option.incompatible = incompatible;
            return this;
        }

        public Builder setHideForWeb( boolean hideForWeb ) {
            option.hideForWeb = hideForWeb;
            return this;
        }

        public Builder setHideForContractGroupsMode( int mode ) {
            option.hideForContractGroupsMode = mode;
            return this;
        }

        public Builder setHideForContractLabels( Set<Integer> hideForContractLabels ) {
            option.hideForContractLabels = hideForContractLabels;
            return this;
        }

        public Builder setComment( String comment ) {
            option.comment = comment;
            return this;
        }

        public Builder setDescription( String description ) {
            option.description = description;
            return this;
        }

        public Builder setConfig( String config ) {
            option.config = config;
            return this;
        }

        /**
         * Repeated calls return the same object.
         */
        public TariffOption build() {
            return option;
        }
    }
}
