package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.util.Date;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.model.IdTitle;

/**
 * Тарифы договора: общие (планы на период) с переменными и счётчиками, группа тарифов договора
 * по умолчанию, персональные тарифы. Код 0 в ...Update - новый тариф.
 */
@WebService
public interface ContractTariffService {

    /**
     * Тарифы договора, действующие на дату date (null - все), плана tariffPlanId и группы
     * tariffGroupId (0 - любых).
     */
    public List<ContractTariff> contractTariffList( int contractId, Date date, int tariffPlanId, int tariffGroupId ) throws BGException;

    /**
     * Id 0 in the bean creates a new contract tariff; any other id names the one to change.
     */
    public int contractTariffUpdate( ContractTariff contractTariff ) throws BGException;

    public void contractTariffDelete( int id ) throws BGException;

    /**
     * Variables and counters belong to one contract tariff. ContractDao.delete removes
     * contract_tariff_var and contract_tariff_counter rows in the same statement as their
     * contract_tariff row.
     */
    public List<ContractTariffVar> contractTariffVars( int contractTariffId ) throws BGException;

    /**
     * Значение переменной тарифа договора (null - по умолчанию).
     */
    public void contractTariffVarUpdate( ContractTariffVar contractTariffVar ) throws BGException;

    public List<KeyValue> contractTariffCounters( int contractTariffId ) throws BGException;

    public ContractTariffGroup contractTariffGroupGet( int contractId ) throws BGException;

    public List<TariffGroup> contractTariffGroupList( int contractId ) throws BGException;

    /**
     * Sets the contract's default group. ContractDao.applyPattern stores only the first group of a
     * pattern in contract_tariff_group.
     */
    public void contractTariffGroupSet( int contractId, int tariffGroupId ) throws BGException;

    /**
     * Фильтры планов мастера тарифа (moduleId пока не меняет список).
     */
    public List<KeyValue> contractTariffMasterFilters( Integer moduleId ) throws BGException;

    public ContractTariffMasterData contractTariffMasterDataGet( ContractTariffMasterDataParam param ) throws BGException;

    public List<IdTitle> contractTariffModuleList( int contractId ) throws BGException;

    /**
     * Тарифные планы: только используемые (onlyUsed), группы tariffGroupId (0 - любой);
     * moduleId и contractFilter пока не сужают список.
     */
    public List<IdTitle> contractTariffListByParam( int contractId, int tariffPlanId, int moduleId, boolean onlyUsed, boolean contractFilter,
                                                    int tariffGroupId ) throws BGException;

    /**
     * Each personal tariff has its own tree (treeId), and that tree is deleted with the contract
     * in ContractDao.delete.
     */
    public List<PersonalTariff> personalTariffList( int contractId ) throws BGException;

    public PersonalTariff personalTariffGet( int id ) throws BGException;

    /**
     * Id 0 in personalTariff creates a new personal tariff. The contract comes from the contractId
     * argument.
     */
    public void personalTariffUpdate( int contractId, PersonalTariff personalTariff ) throws BGException;

    public void personalTariffDelete( int contractId, int id ) throws BGException;
}
