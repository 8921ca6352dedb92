package ru.seltevo.bgbilling.modules.phone.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;

/**
 * Модуль телефонии: карты цен экземпляра модуля.
 */
@WebService
public interface PhoneService {

    /**
     * Maps of the module instance whose id the request carries.
     */
    public List<CostMap> costMapList() throws BGException;

    /**
     * Карта цен или null, если её нет.
     */
    public CostMap costMapGet( int id ) throws BGException;

    /**
     * Сохраняет название карты: код меньше 1 - новая карта. Возвращает код карты.
     */
    public int costMapUpdate( int id, String title ) throws BGException;

    /**
     * Удаляет карту вместе с её ценами.
     */
    public void costMapDelete( int id ) throws BGException;

    /**
     * Дерево префиксов карты как JSON: корень {id: 0, code: "", title - название карты, destId: 0,
     * childs}, узлы {id, code, title, cost, destId: 0, childs}; потомки узла - префиксы, для
     * которых он самый длинный из начинающих их префиксов карты.
     */
    public String costMapTree( int id ) throws BGException;
}
