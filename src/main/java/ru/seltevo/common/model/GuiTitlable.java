package ru.seltevo.common.model;

/**
 * Объект, который умеет назвать себя в интерфейсе (списки, выпадающие списки).
 */
public interface GuiTitlable {

    /**
     * IdTitle returns its title here, which may be null.
     */
    String getGuiTitle();
}
