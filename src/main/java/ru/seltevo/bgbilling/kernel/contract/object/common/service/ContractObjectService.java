package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import java.util.Date;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectStatus;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Объекты договоров: справочники типов объектов, параметров объектов и значений параметров-списков,
 * объекты договора с их параметрами, статусами и модулями.
 */
@WebService
public interface ContractObjectService {

    /**
     * Параметры объектов типа "список".
     */
    public List<ObjectParameterGroupAttr> getListParameters() throws BGException;

    /**
     * Значения справочника параметра-списка объектов.
     */
    public List<ListValue> getValuesForListParameter( int paramId ) throws BGException;

    /**
     * Добавляет (код 0) или переименовывает значение справочника параметра-списка.
     */
    public void updateListParameterValue( ListValue value ) throws BGException;

    /**
     * Deletes a list parameter's directory value by value code.
     */
    public void deleteListParameterValue( int valueId ) throws BGException;

    /**
     * The object parameter with code id.
     */
    public ObjectParameterGroupAttr objectParamGet( int id ) throws BGException;

    /**
     * Добавляет (код 0) или изменяет параметр объектов.
     */
    public void objectParamUpdate( ObjectParameterGroupAttr param ) throws BGException;

    /**
     * Deletes the object parameter with code id.
     */
    public void objectParamDelete( int id ) throws BGException;

    /**
     * Типы объектов; excludeHidden - без скрытых.
     */
    public List<ObjectType> objectTypeList( boolean excludeHidden ) throws BGException;

    /**
     * Добавляет (код 0) или изменяет тип объектов.
     */
    public void objectTypeUpdate( ObjectType type ) throws BGException;

    /**
     * Deletes the object type with code id.
     */
    public void objectTypeDelete( int id ) throws BGException;

    /**
     * Объекты договора.
     */
    public List<ContractObject> contractObjectList( int contractId ) throws BGException;

    /**
     * Объект objectId договора contractId, либо null.
     */
    public ContractObject contractObjectGet( int contractId, int objectId ) throws BGException;

    /**
     * Создаёт (код 0) или изменяет объект договора; возвращает его код.
     */
    public int contractObjectUpdate( int contractId, ContractObject object ) throws BGException;

    /**
     * Модули типа объекта с сущностями модулей, привязанными к объекту.
     */
    public List<ContractObjectModuleDTO> contractObjectModuleList( int contractId, int objectId ) throws BGException;

    /**
     * Параметры объекта с его значениями строкой.
     */
    public List<ContractParameter> objectParameterList( int contractId, int objectId ) throws BGException;

    /**
     * Значение параметра объекта objectId договора contractId, либо null.
     */
    public EntityAttr objectParameterGet( int contractId, int objectId, int paramId ) throws BGException;

    /**
     * Значение параметра-списка объекта (код объекта - entityId значения).
     */
    public void objectParameterListUpdate( int contractId, EntityAttrList value ) throws BGException;

    /**
     * Значение параметра объекта других типов, кроме списка, строкой (пусто - удалить).
     */
    public void objectParameterUpdate( int contractId, int objectId, int paramId, String value ) throws BGException;

    /**
     * Периоды статусов объекта, последний - первым.
     */
    public List<ObjectStatus> objectStatusList( int objectId ) throws BGException;

    /**
     * Ставит объекту статус с даты dateFrom, закрывая текущий статус предыдущим днём.
     */
    public void objectStatusChange( int objectId, int statusId, Date dateFrom, String comment ) throws BGException;
}
