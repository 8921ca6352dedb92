/*
 * Checks the MQ publishing directory, whose pageList switches between a server page and a
 * publication rule page. Setup empties both tables, so each test works with the single item it
 * adds, always at index 0. perform selects the page, selects the first item unless the command is
 * "new", runs the command, and, if values are given, fills the editor's named text fields and
 * presses OK. items turns a list model into strings for comparison.
 */
package ru.seltevo.bgbilling.kernel.event.publish.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;

/**
 * Справочник публикации событий в MQ: серверы и правила публикации.
 */
public class MQDirectoryPanelTest extends ClientTestBase {

    private static MQDirectoryPanel directory;

    @BeforeAll
    public static void open() throws Exception {
        sql( "DELETE FROM mq_server", "DELETE FROM mq_event" );
        directory = show( new MQDirectoryPanel() );
    }

    /**
     * Открывает страницу page, выполняет на ней команду и, если даны значения полей, заполняет
     * ими редактор и нажимает OK.
     */
    private static void perform( DirectoryPanel page, String command, Map<String, String> values ) throws Exception {
        edt( () -> {
            ((JList<?>)field( directory, "pageList" )).setSelectedValue( page, false );
            // "new" needs no selection; edit and delete act on the first item of the list named
            // for the page type.
            if( !command.equals( "new" ) ) {
                ((JList<?>)field( page, page instanceof MQServerPanel ? "serverList" : "eventList" )).setSelectedIndex( 0 );
            }
            directory.performAction( command );
            // fields maps editor field names to text fields; an unknown key gives null and fails
            // at setText.
            Map<String, JTextField> fields = field( page, "fields" );
            values.forEach( ( key, value ) -> fields.get( key ).setText( value ) );
            // An empty map means there is no editor to confirm, as with delete, which asks through
            // a dialog instead.
            if( !values.isEmpty() ) {
                find( page, "OK" ).doClick();
            }
            return null;
        } );
    }

    private static List<String> items( DirectoryPanel page, String list ) throws Exception {
        DefaultListModel<?> model = field( page, list );
        // Each element is rendered with String.valueOf, so the check depends on the item's
        // toString.
        return edt( () -> IntStream.range( 0, model.getSize() ).mapToObj( i -> String.valueOf( model.get( i ) ) ).collect( Collectors.toList() ) );
    }

    @Test
    public void addEditDeleteServer() throws Exception {
        List<DirectoryPanel> pages = field( directory, "pages" );
        DirectoryPanel servers = pages.get( 0 );
        // Page 0 holds servers; the edit changes only the title, so the other fields must keep the
        // values saved by "new".
        perform( servers, "new", Map.of( "title", "Брокер", "url", "tcp://localhost:61616", "userName", "mq", "userPassword", "secret" ) );
        perform( servers, "edit", Map.of( "title", "Основной брокер" ) );
        JList<MQServer> list = field( servers, "serverList" );
        MQServer saved = edt( () -> list.getModel().getElementAt( 0 ) );
        assertEquals( List.of( "Основной брокер", "tcp://localhost:61616", "mq", "secret" ),
                      List.of( saved.getTitle(), saved.getUrl(), saved.getUserName(), saved.getUserPassword() ) );
        // The renderer shows the server as "[id] title (url)".
        assertEquals( "[" + saved.getId() + "] Основной брокер (tcp://localhost:61616)", edt( () -> ((JLabel)list.getCellRenderer()
            .getListCellRendererComponent( list, saved, 0, false, false )).getText() ) );

        // The reply is prepared before delete raises the confirmation dialog.
        var yes = answer( "Удалить Основной брокер?", "Да" );
        perform( servers, "delete", Map.of() );
        await( yes );
        assertEquals( List.of(), items( servers, "serverListModel" ) );
    }

    @Test
    public void addEditDeleteEvent() throws Exception {
        List<DirectoryPanel> pages = field( directory, "pages" );
        // Page 1 holds publication rules.
        DirectoryPanel events = pages.get( 1 );
        perform( events, "new", Map.of( "title", "Изменение контрагента", "event", "0_CustomerChangedEvent", "mqServer", "7",
                                        "destination", "billing.customer", "priority", "" ) );
        // A rule is listed as "title (event -> destination)".
        assertEquals( List.of( "Изменение контрагента (0_CustomerChangedEvent -> billing.customer)" ), items( events, "eventListModel" ) );

        // The edit sets only destination and time to live; the server typed as "7" must come back
        // as the integer 7.
        perform( events, "edit", Map.of( "destination", "billing.events", "timeToLive", "60000" ) );
        JList<MQEvent> list = field( events, "eventList" );
        var saved = edt( () -> list.getModel().getElementAt( 0 ) );
        // Fields never filled come back as delivery mode 2, and the empty priority comes back as
        // 4; the time to live text becomes a long.
        assertEquals( List.of( "billing.events", 7, 2, 4, 60000L ), List.of( saved.getDestination().toString(), saved.getMqServer(),
                                                                             saved.getDeliveryMode(), saved.getPriority(), saved.getTimeToLive() ) );

        // The reply is prepared before delete raises the confirmation dialog.
        var yes = answer( "Удалить Изменение контрагента?", "Да" );
        perform( events, "delete", Map.of() );
        await( yes );
        assertEquals( List.of(), items( events, "eventListModel" ) );
    }
}
