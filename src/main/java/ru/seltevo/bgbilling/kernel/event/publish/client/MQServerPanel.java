/*
 * Provides a Swing directory panel for MQ servers, with a server list above a hidden editor form,
 * built the same way as the event panel. Refresh loads servers from MQServerService into the list
 * model. New or Edit stores a server in the shared mqServer field and shows the editor, and OK
 * copies the four text fields back and calls updateMQServer. While the editor is open the list is
 * disabled and Delete is refused. serversFieldKey both lays out the form and drives the copying in
 * each direction.
 */
package ru.seltevo.bgbilling.kernel.event.publish.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Справочник MQ серверов.
 */
public class MQServerPanel extends DirectoryPanel
{
    /**
     * The server being edited: a new MQServer or the selected list element itself. It is cleared
     * only after a successful save.
     */
    private MQServer mqServer = null;

    private JPanel serverEditPanel = null;
    /**
     * Service port cached after the first lookup in getMQServerService.
     */
    private MQServerService mqServerService = null;

    /**
     * Text fields keyed by the serversFieldKey keys, created when the editor is first built.
     */
    private Map<String, JTextField> fields = new HashMap<>();

    private DefaultListModel<MQServer> serverListModel = new DefaultListModel<>();
    private JList<MQServer> serverList = new JList<>( serverListModel );

    /**
     * One key and label per row. Row order follows the array, and each key must match the switch
     * cases in editMQServer and stopEditMQServer or its field is ignored.
     */
    private final String[][] serversFieldKey = {
                new String[] {"title", "Название"},
                new String[] {"url", "Адрес сервера (URL)"},
                new String[] {"userName", "Логин"},
                new String[] {"userPassword", "Пароль"}
        };

    protected void jbInit() throws Exception {
        // List items are drawn with MQServerListCellRenderer.
        serverList.setCellRenderer( new MQServerListCellRenderer() );
        serverList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Mouse clicks on the list request the "edit" action by name.
        BGSwingUtilites.handleLDMouseClicked( serverList, (e) -> performAction( "edit" ) );

        setLayout( new GridBagLayout() );

        add( new JLabel( "Сервера" ),
                new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 5, 5, 2, 5 ), 0, 0 ) );
        // Only the list row has vertical weight 1, so it absorbs the extra height.
        add( new JScrollPane( serverList ),
                new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // Building the editor here also creates the text fields that editMQServer needs. That
        // method reads serverEditPanel directly, so jbInit must run first.
        add( getServerEditPanel(),
                new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    private MQServerService getMQServerService()
    {
        // Looked up from the context port once and reused afterwards.
        if( mqServerService == null )
            mqServerService = getContext().getPort( MQServerService.class );

        return mqServerService;
    }

    private JPanel getServerEditPanel()
    {
        if( serverEditPanel == null )
        {
            BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
            // stopEditMQServer hides the editor itself, except when saving fails
            okCancelPanel.addActionListener(
                    actionEvent -> {
                        // Any command other than "ok" is handled as cancel.
                        stopEditMQServer( actionEvent.getActionCommand().equals( "ok" ) );
                    });

            serverEditPanel = new JPanel( new GridBagLayout() );
            serverEditPanel.setBorder( new TitledBorder( "Редактор MQ сервера" ) );
            serverEditPanel.setVisible( false );

            // The four entries give rows 0 to 3; the OK/Cancel buttons then sit in row 4 across
            // both columns.
            int gridy = 0;
            fields.clear();
            for( String[] field : serversFieldKey )
            {
                fields.put( field[0], new JTextField() );
                serverEditPanel.add( new JLabel( field[1] ),
                        new GridBagConstraints( 0, gridy, 1, 1, 0, 0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets( 0, 5, 0, 5 ), 0, 0 ) );
                serverEditPanel.add( fields.get( field[0] ),
                        new GridBagConstraints( 1, gridy++, 1, 1, 1, 0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets( 0, 5, 0, 5 ), 0, 0 ) );
            }

            serverEditPanel.add( okCancelPanel,
                    new GridBagConstraints( 0, gridy++, 2, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets( 10, 0, 5, 0 ), 0, 0 ) );
        }
        return serverEditPanel;
    }

    /**
     * Shows the editor and copies mqServer's four string properties into their fields unchanged.
     */
    private void editMQServer()
    {
        // The list stays disabled until the editor closes, so the selection cannot change
        // mid-edit.
        serverList.setEnabled( false );
        serverEditPanel.setVisible( true );
        for( String[] field : serversFieldKey )
        {
            JTextField textField = fields.get( field[0] );
            switch ( field[0] )
            {
                case "title"        : textField.setText( mqServer.getTitle() ); break;
                case "url"          : textField.setText( mqServer.getUrl() ); break;
                case "userName"     : textField.setText( mqServer.getUserName() ); break;
                case "userPassword" : textField.setText( mqServer.getUserPassword() ); break;
            }
        }
    }

    private void stopEditMQServer( boolean save )
    {
        // On cancel nothing is copied or sent, and the editor just closes.
        if( save )
        {
            // All four values are plain strings copied as typed, with no parsing. They go into
            // mqServer before the update, so after a failed save the object keeps them and the
            // editor stays open.
            for( String[] field : serversFieldKey )
            {
                JTextField textField = fields.get( field[0] );
                switch ( field[0] )
                {
                    case "title"        : mqServer.setTitle( textField.getText() ); break;
                    case "url"          : mqServer.setUrl( textField.getText() ); break;
                    case "userName"     : mqServer.setUserName( textField.getText() ); break;
                    case "userPassword" : mqServer.setUserPassword( textField.getText() ); break;
                }
            }
            try
            {
                getMQServerService().updateMQServer( mqServer );
                // Cleared only on success, followed by a reload of the list.
                mqServer = null;
                performAction( "refresh" );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
                return;
            }
        }
        serverEditPanel.setVisible( false );
        serverList.setEnabled( true );
    }

    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // Clears the model and then refills it from searchMQServerList called with null.
            serverListModel.clear();
            getMQServerService().searchMQServerList( null ).getList()
                                .forEach( a -> serverListModel.addElement( a ) );
        });

        new AbstractBGUPanel.BGActionNew(this, e -> {
            // A fresh MQServer is saved through the same updateMQServer call used for edits.
            mqServer = new MQServer();
            editMQServer();
        });

        new AbstractBGUPanel.BGActionEdit(this, e -> {
            // This local shadows the field; with no selection nothing is opened.
            MQServer mqServer = serverList.getSelectedValue();
            if( mqServer != null )
            {
                this.mqServer = mqServer;
                editMQServer();
            }
        });

        new AbstractBGUPanel.BGActionDelete(this, e -> {
            // Delete is refused while the editor is open, so the server being edited stays in
            // place.
            if( !serverEditPanel.isVisible() )
            {
                MQServer mqServer = serverList.getSelectedValue();
                // Deletes by id only after confirmation showing the server's title, then reloads
                // the list.
                if( mqServer != null && ClientUtils.confirmDelete( mqServer.getTitle() ) )
                {
                    getMQServerService().deleteMQServer( mqServer.getId() );
                    performAction( "refresh" );
                }
            }
            else
                ClientUtils.showErrorMessageDialog( "Удаление не возможно, закройте редактор." );
        });
    }

    @Override
    public int getId()
    {
        // Fixed id 0, distinct from MQEventPanel's 1.
        return 0;
    }

    @Override
    public String getTitle()
    {
        return "Сервера";
    }

    @Override
    public String getCardName()
    {
        // Card name "servers", distinct from MQEventPanel's "topics".
        return "servers";
    }
}
