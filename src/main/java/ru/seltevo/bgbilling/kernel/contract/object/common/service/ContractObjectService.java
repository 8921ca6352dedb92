package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Объекты договоров (здесь - только параметры-списки объектов, которые правит диалог параметра
 * списка; остальное и реализацию приносит задача объектов договора).
 */
@WebService
public interface ContractObjectService {

    /**
     * Значения справочника параметра-списка объектов.
     */
    public List<ListValue> getValuesForListParameter( int paramId ) throws BGException;

    /**
     * Значение параметра объекта objectId договора contractId, либо null.
     */
    public EntityAttr objectParameterGet( int contractId, int objectId, int paramId ) throws BGException;

    /**
     * Значение параметра-списка объекта (код объекта - entityId значения).
     */
    public void objectParameterListUpdate( int contractId, EntityAttrList value ) throws BGException;

    /**
     * Типы объектов договоров (все, при любом значении флага).
     */
    public List<ObjectType> objectTypeList( boolean flag ) throws BGException;
}
