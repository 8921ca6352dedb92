/*
 * Drives the scheduler task panel through its modal dialogs. Because each action opens a modal
 * dialog, a background CompletableFuture waits for each dialog by its title and fills it on the
 * Swing thread, while the test starts the action on that thread. Clicks that open a further modal
 * dialog are queued with invokeLater, so the filling step returns. Values read inside dialogs go
 * into the shared list seen and are asserted afterwards. The panel is built once after the
 * scheduler tables are cleared, and the saved results are checked through SchedulerService.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Задания планировщика: добавление, изменение и удаление через диалоги заданий и задач.
 */
public class SchedulerTaskPanelTest extends ClientTestBase {

    /**
     * Shared by the class and built once in open().
     */
    private static SchedulerTaskPanel panel;

    @BeforeAll
    public static void open() throws Exception {
        // Clearing both tables makes the task created by the test the only one, so saved(0)
        // returns it.
        sql( "DELETE FROM scheduled_task", "DELETE FROM scheduled_task_item" );
        panel = show( new SchedulerTaskPanel() );
    }

    /**
     * Ждёт показанного диалога с заголовком title и выполняет action с ним на потоке Swing.
     */
    private static void inDialog( String title, Consumer<Window> action ) {
        // Polls every 200 ms for up to 10 seconds; the sleep sits in the loop's update clause.
        for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep() ) {
            for( Window window : Window.getWindows() ) {
                // Only a showing dialog with exactly this title matches, and the first such window
                // found is used.
                if( window.isShowing() && window instanceof Dialog && title.equals( ((Dialog)window).getTitle() ) ) {
                    try {
                        // Runs the action on the Swing thread and waits for it; a failure is
                        // rethrown unchecked so the background future fails.
                        SwingUtilities.invokeAndWait( () -> action.accept( window ) );
                    }
                    catch( Exception e ) {
                        throw new IllegalStateException( e );
                    }
                    // The pause after the action gives the dialog time to react before the next
                    // search.
                    sleep();
                    return;
                }
            }
        }
        throw new IllegalStateException( "Нет диалога " + title );
    }

    private static void sleep() {
        try {
            Thread.sleep( 200 );
        }
        catch( InterruptedException e ) {
            // Restores the interrupt flag; the caller's loop still runs on until its deadline.
            Thread.currentThread().interrupt();
        }
    }

    /** Компонент, следующий в своей панели за надписью label. */
    private static Component after( Container root, String label ) {
        for( Component child : root.getComponents() ) {
            if( child instanceof javax.swing.JLabel && label.equals( ((javax.swing.JLabel)child).getText() ) ) {
                // Returns the label's next sibling in the same parent. The search is depth-first,
                // so the first label with that exact text wins.
                return root.getComponent( List.of( root.getComponents() ).indexOf( child ) + 1 );
            }
            Component found = child instanceof Container ? after( (Container)child, label ) : null;
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    private static <T> T first( Container root, Class<T> type ) {
        for( Component child : root.getComponents() ) {
            // Depth-first search for the first component of the type, returning null if there is
            // none.
            Object found = type.isInstance( child ) ? child : child instanceof Container ? first( (Container)child, type ) : null;
            if( found != null ) {
                return type.cast( found );
            }
        }
        return null;
    }

    /** Нажатие, открывающее модальный диалог, выполняется позже, чтобы не ждать его закрытия. */
    private static void click( Window window, String button ) {
        AbstractButton found = find( window, button );
        // A direct doClick would block inside invokeAndWait until the new modal closed, and that
        // dialog could then never be filled.
        SwingUtilities.invokeLater( found::doClick );
    }

    private static LightweightTaskData saved( int index ) throws Exception {
        // Builds a fresh port and reads the task list with a null argument; index picks a task in
        // the returned order.
        return new ClientContext( "kernel", 0, 0, "" ).getPort( SchedulerService.class ).getSchedulerTasks( null ).get( index );
    }

    @Test
    public void addEditDeleteTask() throws Exception {
        List<Object> seen = new ArrayList<>();
        // The dialogs are handled in order: the new-task dialog, the new-item dialog opened from
        // its second tab, and then the new-task dialog again to confirm it.
        CompletableFuture<Void> dialogs = CompletableFuture.runAsync( () -> {
            inDialog( "Новое задание", w -> {
                ((JTextField)after( w, "Минуты:" )).setText( "0,30" );
                ((JTextField)after( w, "Часы:" )).setText( "3" );
                first( w, JTabbedPane.class ).setSelectedIndex( 1 );
                click( w, "Новая задача" );
            } );
            inDialog( "Новая задача", w -> {
                ((JComboBox<?>)after( w, "Модуль: " )).setSelectedIndex( 1 );
                first( w, BGUList.class ).setSelectedIndex( 0 );
                // Records how many rows the parameter table shows once the first list entry is
                // selected; 1 is expected.
                seen.add( first( w, JTable.class ).getRowCount() );
                first( w, BGConfigEditorPane.class ).setText( "script.id=1" );
                click( w, "OK" );
            } );
            inDialog( "Новое задание", w -> click( w, "OK" ) );
        } );
        // Opens the first dialog; the background script handles every dialog from here on.
        edt( () -> panel.performAction( "new" ) );
        await( dialogs );

        LightweightTaskData task = saved( 0 );
        DependentTask item = task.getDependentTasks().get( 0 );
        // Minutes and hours are stored packed and unpacked here. Priority 2 is the default, and
        // the item takes its title from the first entry of the chosen module.
        assertEquals( List.of( "0,30", "3", 2, "Выполнение глобального скрипта", 0, "script.id=1" ),
                      List.of( Utils.unpackValues( task.getMin(), 0 ), Utils.unpackValues( task.getHour(), 0 ), task.getPriority(),
                               item.getTitle(), item.getModuleId(), item.getParams() ) );
        BGTableModel<LightweightTaskData> model = field( panel, "model" );
        // Column 2 shows the schedule as text, with "*" for fields that were not set.
        assertEquals( "мин: 0,30; ч: 3; дни: *; дни недели: *; мес: *", edt( () -> model.getValueAt( 0, 2 ) ) );

        // задача задания изменяется в своём диалоге; модуль и класс задачи остаются прежними
        dialogs = CompletableFuture.runAsync( () -> {
            inDialog( "Задание #" + task.getId(), w -> {
                ((JTextField)after( w, "Часы:" )).setText( "4-5" );
                ((JComboBox<?>)after( w, "Приоритет:" )).setSelectedIndex( 2 );
                // Records whether either the state field or the comment area can be edited; false
                // is expected for a task with a single item.
                seen.add( after( w, "Состояние:" ).isEnabled() || first( w, JTextArea.class ).isEnabled() );
                first( w, JTabbedPane.class ).setSelectedIndex( 1 );
                first( w, BGUList.class ).setSelectedIndex( 0 );
                click( w, "Редактирование задачи" );
            } );
            inDialog( "Редактор задачи", w -> {
                first( w, BGConfigEditorPane.class ).setText( "script.id=2" );
                click( w, "OK" );
            } );
            // The task dialog is confirmed again after the item editor closes.
            inDialog( "Задание #" + task.getId(), w -> click( w, "OK" ) );
        } );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "edit" );
        } );
        await( dialogs );
        // параметры выбранной задачи загружены; у задания с одной задачей состояние и комментарий закрыты
        assertEquals( List.of( 1, false ), seen );
        LightweightTaskData edited = saved( 0 );
        // Priority index 2 saves as 3. The edit keeps the item's class and changes only its
        // parameters.
        assertEquals( List.of( "4,5", 3, "script.id=2", "ru.seltevo.bgbilling.kernel.script.server.GlobalScriptTask" ),
                      List.of( Utils.unpackValues( edited.getHour(), 0 ), edited.getPriority(), edited.getDependentTasks().get( 0 ).getParams(),
                               edited.getDependentTasks().get( 0 ).getClassName() ) );

        // The delete prompt names the task id, and answering "Да" lets the delete go ahead.
        var yes = answer( "Удалить задание #" + task.getId(), "Да" );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "delete" );
        } );
        await( yes );
        assertEquals( List.of(), edt( () -> model.getRows().stream().map( LightweightTaskData::getTitle ).collect( Collectors.toList() ) ) );
    }
}
