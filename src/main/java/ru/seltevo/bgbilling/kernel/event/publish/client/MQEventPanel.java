/*
 * Provides a Swing directory panel for MQ events, with a list of events above a hidden editor
 * form. Refresh fills the list model from MQEventService. New or Edit puts an event into the
 * shared mqEvent field and shows the editor, and OK writes the text fields back into that object
 * and sends it to the service. The list is disabled while the editor is open and Delete is refused
 * then, so only one event is edited at a time. eventFieldKey drives both the form layout and the
 * copying to and from the fields.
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
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQDestination;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Справочник MQ событий.
 */
public class MQEventPanel extends DirectoryPanel
{
    /**
     * The event currently in the editor: either a new MQEvent or the list's selected element
     * itself. It is set by the New and Edit actions and cleared only after a successful save.
     */
    private MQEvent mqEvent = null;

    private JPanel eventEditPanel = null;
    /**
     * Service port cached here after the first lookup in getMQEventService.
     */
    private MQEventService mqEventService = null;

    /**
     * Text fields keyed by the first element of each eventFieldKey entry, filled once when the
     * editor panel is built.
     */
    private Map<String, JTextField> fields = new HashMap<>();

    private DefaultListModel<MQEvent> eventListModel = new DefaultListModel<>();
    private JList<MQEvent> eventList = new JList<>( eventListModel );

    /**
     * Each entry is a key and its label. The array order sets the form's row order, and a key must
     * match a case in editMQEvent and stopEditMQEvent or its field is neither filled nor saved.
     */
    private final String[][] eventFieldKey = {
                new String[] {"title", "Название"},
                new String[] {"event", "Событие"},
                new String[] {"mqServer", "Сервер"},
                new String[] {"destination", "Точка обмена, очередь"},
                new String[] {"deliveryMode", "Режим доставки"},
                new String[] {"priority", "Приоритет"},
                new String[] {"timeToLive", "TTL"}
        };

    protected void jbInit() throws Exception {
        eventList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Mouse clicks on the list request the "edit" action by name.
        BGSwingUtilites.handleLDMouseClicked( eventList, (e) -> performAction( "edit" ) );

        setLayout( new GridBagLayout() );

        add( new JLabel( "События" ),
                new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 5, 5, 2, 5 ), 0, 0 ) );
        // Only the list row has vertical weight 1, so it takes the extra height and the editor
        // below keeps its preferred height.
        add( new JScrollPane( eventList ),
                new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // Building the editor here also fills fields. editMQEvent uses eventEditPanel directly, so
        // jbInit must run before any New or Edit action.
        add( getEventEditPanel(),
                new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    private MQEventService getMQEventService()
    {
        // Looked up from the context port only once; later calls reuse the same instance.
        if( mqEventService == null )
            mqEventService = getContext().getPort( MQEventService.class );

        return mqEventService;
    }

    private JPanel getEventEditPanel()
    {
        if( eventEditPanel == null )
        {
            BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
            // stopEditMQEvent hides the editor itself, except when saving fails
            okCancelPanel.addActionListener(
                    actionEvent -> {
                        // Any command other than "ok" is handled as cancel.
                        stopEditMQEvent( actionEvent.getActionCommand().equals( "ok" ) );
                    });

            eventEditPanel = new JPanel( new GridBagLayout() );
            eventEditPanel.setBorder( new TitledBorder( "Редактор MQ события" ) );
            eventEditPanel.setVisible( false );

            // Each field takes one row, with the label in column 0 and the text field in column 1.
            // With seven entries the rows are 0 to 6, and the buttons go in row 7 spanning both
            // columns.
            int gridy = 0;
            fields.clear();
            for( String[] field : eventFieldKey )
            {
                fields.put( field[0], new JTextField() );
                eventEditPanel.add( new JLabel( field[1] ),
                        new GridBagConstraints( 0, gridy, 1, 1, 0, 0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets( 0, 5, 0, 5 ), 0, 0 ) );
                eventEditPanel.add( fields.get( field[0] ),
                        new GridBagConstraints( 1, gridy++, 1, 1, 1, 0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets( 0, 5, 0, 5 ), 0, 0 ) );
            }

            eventEditPanel.add( okCancelPanel,
                                new GridBagConstraints( 0, gridy++, 2, 1, 0, 0, GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH, new Insets( 10, 0, 5, 0 ), 0, 0 ) );
        }
        return eventEditPanel;
    }

    /**
     * Shows the editor and copies mqEvent into the fields. Numeric values are shown with
     * String.valueOf; a null destination appears as an empty field.
     */
    private void editMQEvent()
    {
        // Disabling the list keeps the selection from changing while mqEvent is being edited.
        eventList.setEnabled( false );
        eventEditPanel.setVisible( true );
        for( String[] field : eventFieldKey )
        {
            JTextField textField = fields.get( field[0] );
            switch ( field[0] )
            {
                case "title"          : textField.setText( mqEvent.getTitle() ); break;
                case "event"          : textField.setText( mqEvent.getEvent() ); break;
                case "mqServer"       : textField.setText( String.valueOf( mqEvent.getMqServer() ) ); break;
                case "destination"    : textField.setText( mqEvent.getDestination() != null ? mqEvent.getDestination().toString() : "" ); break;
                case "deliveryMode"   : textField.setText( String.valueOf( mqEvent.getDeliveryMode() ) ); break;
                case "priority"       : textField.setText( String.valueOf( mqEvent.getPriority() ) ); break;
                case "timeToLive"     : textField.setText( String.valueOf( mqEvent.getTimeToLive() ) ); break;
            }
        }
    }

    private void stopEditMQEvent( boolean save )
    {
        // Cancel skips the copy and the service call and just closes the editor, leaving mqEvent
        // as it was.
        if( save )
        {
            // Text is written into mqEvent before the service call. If the call fails, the object
            // already holds the typed values and the editor stays open with them.
            for( String[] field : eventFieldKey )
            {
                JTextField textField = fields.get( field[0] );
                switch ( field[0] )
                {
                    case "title"    : mqEvent.setTitle( textField.getText() ); break;
                    case "event"    : mqEvent.setEvent( textField.getText() ); break;
                    // Numbers are parsed with Utils.parseInt or parseLong, each given its own
                    // second argument: 0 here, 2 for deliveryMode, 4 for priority and 0L for
                    // timeToLive.
                    case "mqServer" : mqEvent.setMqServer( Utils.parseInt( textField.getText(), 0 ) ); break;

                    case "destination" :
                    {
                        // A new MQDestination is always built, even from empty text. An event
                        // shown with a null destination, and so an empty field, is therefore saved
                        // with a destination made from an empty string.
                        mqEvent.setDestination( new MQDestination( textField.getText() ) );
                        break;
                    }
                    case "deliveryMode" : mqEvent.setDeliveryMode( Utils.parseInt( textField.getText(), 2 ) ); break;
                    case "priority"     : mqEvent.setPriority( Utils.parseInt( textField.getText(), 4 ) ); break;
                    case "timeToLive"   : mqEvent.setTimeToLive( Utils.parseLong( textField.getText(), 0L ) ); break;
                }
            }
            try
            {
                getMQEventService().updateMQEvent( mqEvent );
                // Cleared only after the update succeeds; the refresh that follows reloads the
                // list.
                mqEvent = null;
                performAction( "refresh" );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
                return;
            }
        }
        eventEditPanel.setVisible( false );
        eventList.setEnabled( true );
    }

    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // The model is cleared and then refilled from searchMQEventList called with null, so
            // the list shows exactly what the service returns.
            eventListModel.clear();
            getMQEventService().searchMQEventList( null ).getList()
                               .forEach( a -> eventListModel.addElement( a ) );
        });

        new AbstractBGUPanel.BGActionNew(this, e -> {
            // New starts from a fresh MQEvent, which OK saves through the same updateMQEvent call
            // as an edited one.
            mqEvent = new MQEvent();
            editMQEvent();
        });

        new AbstractBGUPanel.BGActionEdit(this, e -> {
            // This local shadows the field. The field is set only when something is selected, so
            // Edit with no selection does nothing.
            MQEvent mqEvent = eventList.getSelectedValue();
            if( mqEvent != null )
            {
                this.mqEvent = mqEvent;
                editMQEvent();
            }
        });

        new AbstractBGUPanel.BGActionDelete(this, e -> {
            // Deletion is refused while the editor is visible, so the event being edited cannot be
            // removed under it.
            if( !eventEditPanel.isVisible() )
            {
                MQEvent mqEvent = eventList.getSelectedValue();
                // Deletes by id only after the user confirms with the event's title, then
                // refreshes the list.
                if( mqEvent != null && ClientUtils.confirmDelete( mqEvent.getTitle() ) )
                {
                    getMQEventService().deleteMQEvent( mqEvent.getId() );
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
        // Fixed id 1, distinct from MQServerPanel's 0.
        return 1;
    }

    @Override
    public String getTitle()
    {
        return "События";
    }

    @Override
    public String getCardName()
    {
        // Card name "topics", distinct from MQServerPanel's "servers".
        return "topics";
    }
}
