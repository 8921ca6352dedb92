package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;

/**
 * Описания параметров договоров: справочники значений списков и мультисписков.
 */
@WebService
public interface ContractParameterService {

    /**
     * Значения справочника параметра-списка по порядку.
     */
    public List<ContractParameterListItem> contractParameterListItemList( int parameterId ) throws BGException;

    /**
     * Значения справочника параметра-мультисписка по порядку.
     */
    public List<ContractParameterMultiListItem> contractParameterMultiListItemList( int parameterId ) throws BGException;

    /**
     * Форматы телефонных номеров (настройка сервера param.phone.formats): шаблоны через ";", в
     * которых # - любая цифра, другие цифры - цифры номера, прочие знаки - оформление.
     */
    public String paramPhoneFormats() throws BGException;

    /**
     * Все параметры договоров по порядку (без значений).
     */
    public List<ContractParameter> contractParameterGroupAttrList() throws BGException;
}
