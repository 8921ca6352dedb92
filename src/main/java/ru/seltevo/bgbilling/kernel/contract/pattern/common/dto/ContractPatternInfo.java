/*
 * Pattern entry in the contract-creation list: an IdTitle plus the pattern mode and the title
 * pattern, both null until set, with a fluent Builder to fill them.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import ru.seltevo.common.model.IdTitle;

/**
 * Шаблон договора в списке для создания договора: режим шаблона и шаблон номера договора.
 */
public class ContractPatternInfo
    extends IdTitle {

    private String patternMode;
    private String titlePattern;

    public String getPatternMode() {
        return patternMode;
    }

    public void setPatternMode( String patternMode ) {
        this.patternMode = patternMode;
    }

    public String getTitlePattern() {
        return titlePattern;
    }

    public void setTitlePattern( String titlePattern ) {
        this.titlePattern = titlePattern;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds one instance created together with the builder; each setter writes straight into it
     * and returns the builder for chaining.
     */
    public static class Builder {

        private final ContractPatternInfo info = new ContractPatternInfo();

        public Builder setId( int id ) {
            info.setId( id );
            return this;
        }

        public Builder setTitle( String title ) {
            info.setTitle( title );
            return this;
        }

        public Builder setPatternMode( String patternMode ) {
            info.setPatternMode( patternMode );
            return this;
        }

        public Builder setTitlePattern( String titlePattern ) {
            info.setTitlePattern( titlePattern );
            return this;
        }

        public ContractPatternInfo build() {
            // Returns that same instance, not a copy, so a second build gives the same object and
            // setters called afterwards still change it.
            return info;
        }
    }
}
