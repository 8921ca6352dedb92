/*
 * Data for a new contract that only the nested Builder can fill, since the class has getters but
 * no setters. An unset patternId stays 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

/**
 * Данные нового договора: шаблон (0 - по умолчанию), номер, дата начала и пароль.
 */
public class ContractCreateData {

    private int patternId;
    private String title;
    private Date dateFrom;
    private String password;

    public static Builder builder() {
        return new Builder();
    }

    public int getPatternId() {
        return patternId;
    }

    public String getTitle() {
        return title;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {

        /**
         * The builder writes straight into this single instance, and build returns that instance
         * rather than a copy. Setters called after build still change the object already handed
         * out, and repeated build calls return the same object.
         */
        private final ContractCreateData data = new ContractCreateData();

        public Builder setPatternId( int patternId ) {
            data.patternId = patternId;
            return this;
        }

        public Builder setTitle( String title ) {
            data.title = title;
            return this;
        }

        public Builder setDateFrom( Date dateFrom ) {
            data.dateFrom = dateFrom;
            return this;
        }

        public Builder setPassword( String password ) {
            data.password = password;
            return this;
        }

        public ContractCreateData build() {
            return data;
        }
    }
}
