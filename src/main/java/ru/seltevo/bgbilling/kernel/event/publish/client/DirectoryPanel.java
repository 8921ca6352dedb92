package ru.seltevo.bgbilling.kernel.event.publish.client;

import ru.seltevo.bgbilling.client.common.BGUPanel;

/**
 * Страница справочника в MQDirectoryPanel: код задаёт порядок страниц, название показывается в
 * списке страниц, по имени карточки страница выбирается.
 */
public abstract class DirectoryPanel extends BGUPanel {

    public abstract int getId();

    public abstract String getTitle();

    /**
     * Must be unique among the pages, since it names the page's card in the CardLayout.
     */
    public abstract String getCardName();
}
