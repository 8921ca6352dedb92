package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import java.util.Date;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;

/**
 * Группы диапазонов номеров экземпляра модуля и их диапазоны.
 */
@WebService
public interface RangeMapService {

    /**
     * Группы по коду ("id") или по названию ("title").
     */
    public List<RangeMap> rangeMapList( String orderBy ) throws BGException;

    /**
     * Сохраняет группу: код меньше 1 - новая группа. Возвращает код группы.
     */
    public int rangeMapUpdate( RangeMap rangeMap ) throws BGException;

    /**
     * Удаляет группу вместе с её диапазонами.
     */
    public void rangeMapDelete( int id ) throws BGException;

    /**
     * Диапазоны группы по возрастанию начала; date - только действующие на эту дату, null - все.
     */
    public List<RangeMapItem> rangeMapItemList( int mapId, Date date ) throws BGException;

    /**
     * Сохраняет диапазон группы: код 0 - новый диапазон. Возвращает код диапазона.
     */
    public int rangeMapItemUpdate( int mapId, RangeMapItem item ) throws BGException;

    /**
     * Deletes range itemId only when it belongs to group mapId. An id from another group, or one
     * already gone, deletes nothing and raises no error.
     */
    public void rangeMapItemDelete( int mapId, int itemId ) throws BGException;

    /**
     * Загружает диапазоны из текста: строка "начало;конец;название;дата1;дата2" (конец, название и
     * даты дд.мм.гггг можно опустить), к номерам спереди добавляется prefix. update - обновить
     * диапазоны с теми же началом и концом и добавить новые, иначе заменить все диапазоны группы.
     */
    public void rangeMapImport( int mapId, boolean update, String prefix, String data ) throws BGException;

    /**
     * Выгружает диапазоны группы в том же виде, что принимает rangeMapImport; prefix - только
     * диапазоны, начало которых начинается с него, null - все.
     */
    public void rangeMapExport( int mapId, String prefix,
                                @WebParam( name = "data", mode = WebParam.Mode.OUT ) Holder<DataHandler> data ) throws BGException;
}
