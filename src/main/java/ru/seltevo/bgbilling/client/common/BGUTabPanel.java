/*
 * Abstract tab panel that stores a tab code and a title next to the client context it passes on to
 * BGUPanel, leaving both fields for subclasses to read.
 */
package ru.seltevo.bgbilling.client.common;

/**
 * Панель-вкладка главного окна с кодом вкладки и заголовком.
 */
public abstract class BGUTabPanel extends BGUPanel {

    protected String tabId;
    protected String title;

    public BGUTabPanel() {
        super();
    }

    public BGUTabPanel( ClientContext context, String tabId, String title ) {
        super( context );
        this.tabId = tabId;
        this.title = title;
    }
}
