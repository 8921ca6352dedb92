package ru.seltevo.bgbilling.client.common;

/**
 * Вкладка главного окна, которой панель инструментов окна передаёт команды.
 */
public interface AbstractTabPanel {

    /**
     * The toolbar's refresh calls this; any code other than refresh, new or edit calls deleteItem.
     */
    void setData();

    void newItem();

    void editItem();

    void deleteItem();
}
