/*
 * Two-pane settings panel for MQ event publishing, with a list of pages on the left and a
 * CardLayout on the right. Pages are ordered by getId and each is registered under its card name.
 * Selecting a page shows its card and runs its refresh action. The panel's refresh, new, edit and
 * delete actions are passed by command name to the selected page, and do nothing when none is
 * selected.
 */
package ru.seltevo.bgbilling.kernel.event.publish.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;

/**
 * Справочник публикации событий в MQ: слева список страниц (серверы, события), справа выбранная
 * страница. Команды панели инструментов передаются выбранной странице; страница обновляется при
 * выборе.
 */
public class MQDirectoryPanel extends BGUPanel {

    /**
     * Sorted by getId, so the list order does not depend on the order written here.
     */
    private final List<DirectoryPanel> pages = Stream.of( new MQServerPanel(), new MQEventPanel() )
        .sorted( Comparator.comparingInt( DirectoryPanel::getId ) ).collect( Collectors.toList() );
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel( cards );
    private final JList<DirectoryPanel> pageList = new JList<>( pages.toArray( new DirectoryPanel[0] ) );

    public MQDirectoryPanel() {
        super( new BorderLayout() );
    }

    @Override
    protected void jbInit() {
        for( DirectoryPanel page : pages ) {
            cardPanel.add( page, page.getCardName() );
        }
        pageList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        pageList.setCellRenderer( new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                // The title is handed to the default renderer in place of the panel, which would
                // otherwise be shown through its toString.
                return super.getListCellRendererComponent( list, ((DirectoryPanel)value).getTitle(), index, isSelected, cellHasFocus );
            }
        } );
        pageList.addListSelectionListener( e -> {
            // Skips intermediate events during a drag, and the event fired when the selection is
            // cleared.
            if( !e.getValueIsAdjusting() && pageList.getSelectedValue() != null ) {
                cards.show( cardPanel, pageList.getSelectedValue().getCardName() );
                pageList.getSelectedValue().performAction( "refresh" );
            }
        } );

        JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( pageList ), cardPanel );
        split.setDividerLocation( 150 );
        add( split, BorderLayout.CENTER );
        // Runs after the listener is attached, so the first page is shown and refreshed when the
        // panel is built.
        pageList.setSelectedIndex( 0 );
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( this, e -> forward( "refresh" ) );
        new BGActionNew( this, e -> forward( "new" ) );
        new BGActionEdit( this, e -> forward( "edit" ) );
        new BGActionDelete( this, e -> forward( "delete" ) );
    }

    private void forward( String command ) {
        if( pageList.getSelectedValue() != null ) {
            pageList.getSelectedValue().performAction( command );
        }
    }
}
