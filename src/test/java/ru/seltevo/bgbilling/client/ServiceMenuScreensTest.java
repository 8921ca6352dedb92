package ru.seltevo.bgbilling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Меню "Сервис" открывает экраны публикации событий, скриптов и планировщика.
 */
public class ServiceMenuScreensTest extends ClientTestBase {

    @Test
    public void menuOpensScreens() throws Exception {
        sql( "DELETE FROM global_script_link", "INSERT INTO global_script_link (title, class_name) VALUES ('Отчёт', 'test.global.Report')" );
        List<String> opened = new ArrayList<>();
        JLabel count = edt( () -> {
            BGClient.createFrame().setVisible( true );
            JMenu service = BGClient.getFrame().getJMenuBar().getMenu( 2 );
            JTabbedPane tabs = (JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 );
            for( int i = 1; i < service.getItemCount(); i++ ) {
                service.getItem( i ).doClick();
                opened.add( service.getItem( i ).getText() + ": " + tabs.getSelectedComponent().getClass().getSimpleName() );
            }
            return field( tabs.getSelectedComponent(), "recordCountLabel" );
        } );
        assertEquals( List.of( "Публикация событий в MQ: MQDirectoryPanel", "Скрипты поведения: EventScriptTabPanel",
                               "Глобальные скрипты: GlobalScriptPanel", "Планировщик заданий: SchedulerTaskPanel",
                               "Статистика планировщика: SchedulerStatisticPanel" ), opened );
        // статистика и глобальные скрипты загружены при открытии
        assertEquals( true, edt( count::getText ).startsWith( "Всего записей: " ) );
        BGTableModel<?> scripts = edt( () -> field( ((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 )).getComponentAt( 2 ), "model" ) );
        assertEquals( 1, edt( scripts::getRowCount ) );
    }
}
