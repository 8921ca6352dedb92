package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import java.util.List;

import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Права пользователей: действия и расширенные действия, группы действий, наборы разрешений,
 * запись действий пользователей и незарегистрированные запросы. Классы строк SearchResult
 * названы в @XmlSeeAlso: без них JAXB не передаёт элементы обобщённого списка.
 */
@WebService
@XmlSeeAlso( { RequestRecordLog.class, UnregRequestRecord.class } )
public interface RoleService {

    /**
     * Дерево действий компонента: "kernel", название модуля или плагина.
     */
    public ActionData actionDataRoot( String componentId ) throws BGException;

    /**
     * Расширенные действия компонента над базовыми действиями serviceIds.
     */
    public List<ActionExpressionData> actionExpressionDataList( String componentId, List<Integer> serviceIds ) throws BGException;

    // Under @WebService each method name becomes an operation name, so renaming or overloading a
    // method changes what clients call.
    public ActionExpressionData actionExpressionDataGet( int id ) throws BGException;

    /**
     * Создаёт (код 0) или изменяет расширенное действие; возвращает его код.
     */
    public int actionExpressionDataUpdate( ActionExpressionData data ) throws BGException;

    // Deletes by code, unlike deleteBGSActionGroup, which takes the whole group.
    public void actionExpressionDataDelete( int id ) throws BGException;

    public List<BGSActionGroup> getBGSActionGroups() throws BGException;

    /**
     * Создаёт (код 0) или изменяет группу действий вместе с её действиями; возвращает её код.
     */
    public int updateBGSActionGroup( BGSActionGroup group ) throws BGException;

    public void deleteBGSActionGroup( BGSActionGroup group ) throws BGException;

    /**
     * Записи действий пользователей, новые первыми.
     */
    public SearchResult<RequestRecordLog> searchRequestRecordLogList() throws BGException;

    /**
     * Начинает запись действий пользователя: его запросы к действиям прав попадают в новую
     * запись с названием title.
     */
    public void startRecordingActions( int userId, String title ) throws BGException;

    /**
     * Завершает идущие записи действий пользователя.
     */
    public void stopRecordingActions( int userId ) throws BGException;

    /**
     * Сохраняет действия записи.
     */
    public void updateRequestLog( RequestRecordLog log ) throws BGException;

    public void deleteRequestRecordLog( RequestRecordLog log ) throws BGException;

    // Each item carries counts of actions, action groups and roles for the kits list.
    public List<PermissionKitItem> getPermissionKitItems() throws BGException;

    public PermissionKit getByKitId( int kitId ) throws BGException;

    /**
     * Создаёт (код 0) или изменяет набор разрешений; возвращает его код.
     */
    public int updatePermissionKit( PermissionKit kit ) throws BGException;

    /**
     * Число ролей, в которые входит набор.
     */
    public int checkRoleContainsKit( int kitId ) throws BGException;

    // checkRoleContainsKit reports how many roles still include the kit.
    public void deletePermissionKit( int kitId ) throws BGException;

    /**
     * Страница незарегистрированных запросов, последние первыми; page null - все.
     */
    public SearchResult<UnregRequestRecord> searchUnregRequestRecordList( Page page ) throws BGException;

    /**
     * Удаляет незарегистрированные запросы по ключам "service_&lt;сервис&gt;_&lt;операция&gt;" или
     * "action_&lt;модуль&gt;_&lt;действие&gt;"; keys null - все (веб-сервис передаёт null как пустой
     * список, поэтому пустой список - тоже все).
     */
    public void clearUnregRequestRecordList( List<String> keys ) throws BGException;

    /**
     * Перечитывает описания действий и удаляет запросы, которые они теперь покрывают.
     */
    public void recheckUnregRequestRecordList() throws BGException;
}
