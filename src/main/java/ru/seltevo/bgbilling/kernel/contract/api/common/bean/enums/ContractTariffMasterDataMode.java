package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Режим мастера тарифа договора: новый, правка, копия, смена тарифа.
 */
public enum ContractTariffMasterDataMode {
    /**
     * Renaming a constant changes the text name() returns and valueOf() accepts.
     */
    NEW, EDIT, COPY, CHANGE
}
