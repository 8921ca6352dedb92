/*
 * Swing panel for editing behaviour scripts. A top row holds the script selector and buttons to
 * add or delete a script, and below it a tab pane holds a script-handler panel and a
 * global-handler panel. Toolbar new, edit and delete go to whichever tab is showing, while refresh
 * reloads both tabs and then the script list. Server calls go through the EventScriptService port
 * from the panel context, and each change to the script list ends in selectScript.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Скрипты поведения: общий для вкладок выбор скрипта, вкладка обработчиков событий выбранного
 * скрипта и вкладка глобальных обработчиков. Команды панели инструментов передаются выбранной
 * вкладке.
 */
public class EventScriptTabPanel extends BGUTabPanel {

    private final BGUComboBox<IdTitle> scriptCombo = new BGUComboBox<>();
    private final JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Set only in jbInit, so the refresh and tab-forwarding actions must not run before it.
     */
    private EventFunctionsPanel scriptPanel;
    private EventFunctionsPanel globalPanel;

    /**
     * Выбор скрипта, общий для вкладок: вкладки слушают его и загружают обработчики выбранного
     * скрипта.
     */
    public BGUComboBox<IdTitle> getScriptCombo() {
        return scriptCombo;
    }

    @Override
    protected void jbInit() {
        scriptPanel = new EventFunctionsPanel( false, this );
        globalPanel = new EventFunctionsPanel( true, this );
        tabbedPane.add( "Обработчики скрипта", scriptPanel );
        tabbedPane.add( "Глобальные обработчики", globalPanel );

        JButton newScript = new JButton( getActionMap().get( "script.new" ) );
        JButton deleteScript = new JButton( getActionMap().get( "script.delete" ) );
        JPanel topPanel = new JPanel( new GridBagLayout() );
        topPanel.add( new JLabel( "Скрипт: " ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                          GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        // Only the combo has horizontal weight 1.0 and HORIZONTAL fill, so it takes all extra
        // width while the label and buttons keep their preferred size.
        topPanel.add( scriptCombo, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        topPanel.add( newScript, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        topPanel.add( deleteScript, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        setLayout( new GridBagLayout() );
        add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        // The top row has vertical weight 0 and the tab pane 1.0 with BOTH fill, so resizing grows
        // only the tabs.
        add( tabbedPane, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                 GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Runs refresh only once both tab panels exist, since that action calls into scriptPanel
        // and globalPanel.
        performAction( "refresh" );
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( this, e -> {
            // Вкладки обновляются первыми: только после обновления у них есть сервис, без
            // которого они не могут ответить на выбор скрипта. Затем заполняется список
            // скриптов, и выбор в нём загружает обработчики обеих вкладок.
            scriptPanel.performAction( "refresh" );
            globalPanel.performAction( "refresh" );
            // Keeps the current script if it is still in the reloaded list. With nothing selected,
            // 0 is passed, and selectScript falls back to the first item, as it does for any id
            // not in the list.
            selectScript( scriptCombo.getSelectedItem() != null ? scriptCombo.getSelectedItem().getId() : 0 );
        } );
        // New, edit and delete work on handlers, not scripts, so they go to the visible tab.
        new BGActionNew( this, e -> selectedTab().performAction( "new" ) );
        new BGActionEdit( this, e -> selectedTab().performAction( "edit" ) );
        new BGActionDelete( this, e -> selectedTab().performAction( "delete" ) );

        new BGDefaultAction( this, "script.new", "Новый скрипт...", e -> {
            String title = JOptionPane.showInputDialog( BGClient.getFrame(), "Название скрипта:", "Новый скрипт", JOptionPane.PLAIN_MESSAGE );
            if( !Utils.isBlankString( title ) ) {
                // updateScript with id 0 inserts the script and returns the new id, which
                // selectScript then finds in the reloaded list.
                selectScript( getService().updateScript( 0, title ) );
            }
        } );
        new BGDefaultAction( this, "script.delete", "Удалить скрипт", e -> {
            IdTitle script = scriptCombo.getSelectedItem();
            if( script != null && ClientUtils.confirmDelete( "скрипт " + script.getTitle() + " вместе с его обработчиками" ) ) {
                getService().deleteScript( script.getId() );
                // The deleted id is gone from the reloaded list, so the first remaining script is
                // selected, or none if the list is empty.
                selectScript( 0 );
            }
        } );
    }

    /**
     * Перечитывает список скриптов и выбирает скрипт scriptId (если его нет - первый); выбор
     * сообщается вкладкам, даже если скриптов нет.
     */
    private void selectScript( int scriptId ) throws Exception {
        scriptCombo.setData( getService().getScriptList() );
        // Starts from the first item, or -1 when the combo is empty, which clears the selection.
        // For ids 3, 7, 9: scriptId 7 gives index 1, and scriptId 4 gives 0.
        int index = scriptCombo.getItemCount() > 0 ? 0 : -1;
        for( int i = 0; i < scriptCombo.getItemCount(); i++ ) {
            // The loop does not stop at a match, so if an id appears twice the later item wins.
            if( scriptCombo.getItemAt( i ).getId() == scriptId ) {
                index = i;
            }
        }
        scriptCombo.setSelectedIndex( index );
    }

    private BGUPanel selectedTab() {
        return (BGUPanel)tabbedPane.getSelectedComponent();
    }

    private EventScriptService getService() {
        return getContext().getPort( EventScriptService.class );
    }
}
