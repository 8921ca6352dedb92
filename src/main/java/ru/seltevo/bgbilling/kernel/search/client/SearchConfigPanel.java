package ru.seltevo.bgbilling.kernel.search.client;

import ru.seltevo.bgbilling.client.common.BGUPanel;

/**
 * Вкладка общих настроек поиска.
 */
public class SearchConfigPanel extends BGUPanel {
}
