package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;

/**
 * Договоры: сам договор, его параметры, карточки и удаление.
 */
@WebService
public interface ContractService {

    /**
     * Договор, либо null, если его нет.
     */
    public Contract contractGet( int contractId ) throws BGException;

    /**
     * Договор с номером title, либо null.
     */
    public Contract contractGetByTitle( String title ) throws BGException;

    /**
     * Удаляет договор с его параметрами.
     *
     * @param saveCopy сохранить копию договора (его данные карточки) в архиве
     * @param archiveFolder папка архива для копии: путь папок через "/"
     * @throws BGException если договора нет или папки архива нет
     */
    public void contractDelete( int contractId, boolean saveCopy, String archiveFolder ) throws BGException;

    /**
     * Виды карточек, которые можно построить для договора.
     */
    public List<ContractCard> contractCardList( int contractId ) throws BGException;

    /**
     * Все параметры договоров по порядку, со значениями этого договора.
     */
    public List<ContractParameter> contractParameterList( int contractId ) throws BGException;

    /**
     * Значение параметра договора по его типу: EntityAttrText, EntityAttrAddress,
     * EntityAttrEmail, EntityAttrList или EntityAttrMultiList; null, если значение не задано.
     *
     * @throws BGException если параметра нет
     */
    public EntityAttr contractParameterGet( int contractId, int parameterId ) throws BGException;

    /**
     * Заменяет адреса параметра-списка e-mail; строки без адреса не сохраняются, без адресов
     * значение удаляется.
     */
    public void contractParameterEmailUpdate( int contractId, EntityAttrEmail value ) throws BGException;

    /**
     * Значение параметра-списка: код значения справочника, 0 - своё значение (customValue),
     * -1 - значение удаляется.
     */
    public void contractParameterListUpdate( int contractId, EntityAttrList value ) throws BGException;

    /**
     * Значения параметра-мультисписка: коды значений справочника и свои значения (код -1);
     * без значений значение удаляется.
     */
    public void contractParameterMultiListUpdate( int contractId, EntityAttrMultiList value ) throws BGException;

    /**
     * Адрес параметра-адреса; дом 0 - значение удаляется.
     *
     * @throws BGException если дома нет
     */
    public void contractParameterAddressUpdate( int contractId, EntityAttrAddress value ) throws BGException;

    /**
     * Шаблон договора, либо null.
     */
    public ContractPattern contractPatternGet( int patternId ) throws BGException;

    /**
     * ContractDao.createFromPattern throws BGMessageException for a positive pattern id whose
     * values are not found. It treats 0 as creating a contract without a pattern.
     */
    public void contractPatternDelete( int patternId ) throws BGException;
}
