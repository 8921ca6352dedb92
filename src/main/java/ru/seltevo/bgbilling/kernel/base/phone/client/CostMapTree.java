package ru.seltevo.bgbilling.kernel.base.phone.client;

/**
 * Источник дерева префиксов карты цен для CostMapTreeEditor.
 */
public interface CostMapTree {

    /**
     * Дерево префиксов карты costMapId как JSON-объект корня: узел {id, code, title, cost, dest,
     * destId, childs}, обязательно только destId.
     */
    String get( int costMapId ) throws Exception;
}
