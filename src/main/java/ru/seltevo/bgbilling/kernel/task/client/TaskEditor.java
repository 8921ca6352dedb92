/*
 * Dialog that edits one scheduled task: its period, run-time fields (minutes, hours, days of
 * month, days of week, months), priority, status, comment and an ordered list of dependent tasks.
 * The constructor seeds the working list taskItems, doDialogPanel builds two tabs, and setTask
 * then copies data into the controls. The toolbar actions, double click and drag-and-drop change
 * taskItems and call setTaskData to rebuild the list view. doApply validates the run-time fields,
 * packs everything back into data, saves it through the parent panel's scheduler service and asks
 * the parent to refresh.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextArea;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class TaskEditor
    extends BGEditorDialog<LightweightTaskData>
{
    /**
     * Created in getCommentPanel, so it is null until doDialogPanel has run; setTask, setTaskData
     * and doApply all rely on it.
     */
    private JTextArea commentTextArea;

    /**
     * Shows one TaskDataListItem wrapper per entry of taskItems; it never holds taskItems itself,
     * so setTaskData must rebuild it after each change.
     */
    private BGUList<TaskDataListItem> taskList;
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
    private BGUComboBox<IdTitle> priorityComboBox;
    private BGComboBox<TaskStatus> statusComboBox;
    /**
     * Run-time fields hold value lists as text. setTask unpacks them from data and doApply checks
     * their ranges and packs them back; min and hh use base 0 (ranges 0-59, 0-23), dm, dw and mm
     * base 1 (ranges 1-31, 1-7, 1-12).
     */
    private JTextField min = new JTextField(30);
    private JTextField hh = new JTextField("");
    private JTextField dm = new JTextField("");
    private JTextField dw = new JTextField("");
    private JTextField mm = new JTextField("");
    /**
     * Source of priorityItems, modules, the scheduler service and the "refresh" action used by
     * this dialog and its renderer.
     */
    private SchedulerTaskPanel parentPanel;
    /**
     * Working ordered list of dependent tasks; add, delete and drag-and-drop change it, and
     * doApply stores it into data in its current order.
     */
    private List<DependentTask> taskItems;

    public TaskEditor( String title, LightweightTaskData data, SchedulerTaskPanel parentPanel )
    {
        super( title, data );

        this.parentPanel = parentPanel;

        this.taskItems = data.getDependentTasks();
        // With no dependent tasks but a class name set, the task's own title, class, module,
        // plugin flag, status, params and comment are copied into one DependentTask, so it shows
        // as the first list entry; with no class name the list starts empty and doApply refuses to
        // save until a task is added.
        if(this.taskItems == null || this.taskItems.isEmpty()) {
            this.taskItems = new ArrayList<>() ;
            if(data.getClassName() != null )
            {
                DependentTask dependentTask = new DependentTask()
                    .setTitle( data.getTitle() )
                    .setClassName( data.getClassName() )
                    .setModuleId( data.getModuleId() )
                    .setPlugin( data.isPlugin() )
                    .setTaskStatus( data.getTaskStatus() )
                    .setParams( data.getParams() )
                    .setComment( data.getComment() );

                this.taskItems.add( dependentTask );
            }
        }
    }

    /**
     * setTask must run last: it writes into the combo boxes, comment area and task list that
     * getBasePanel and getTasksPanel create, and would hit null fields if called earlier.
     */
    @Override
    public void doDialogPanel()
    {
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add( getBasePanel(), "Параметры" );
        tabbedPane.add( getTasksPanel(), "Задачи" );

        panel.add( tabbedPane, new GridBagConstraints( 2, 0, 1, 2, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        setTask();
    }

    /**
     * Row 0 puts the period/priority/status column beside the run-time panel, which takes all
     * extra width (weightx 1); row 1 holds the comment panel spanning both columns and taking the
     * remaining height.
     */
    private JPanel getBasePanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( getBaseLeftPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        panel.add( getRunTimePanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        panel.add( getCommentPanel(), new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets( 10, 5, 5, 5 ), 0, 0 ) );
        return panel;
    }

    private JPanel getBaseLeftPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( periodPanel, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( getTaskPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Priority starts at index 1 and status at the first TaskStatus constant; setTask replaces
     * both with the values from data right after.
     */
    private JPanel getTaskPanel()
    {
        priorityComboBox = new BGUComboBox<>();
        priorityComboBox.setData( parentPanel.priorityItems );
        priorityComboBox.setSelectedIndex( 1 );
        statusComboBox = new BGComboBox<>();
        statusComboBox.setModel( new DefaultComboBoxModel<>( TaskStatus.values() ) );
        statusComboBox.setSelectedIndex( 0 );
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Приоритет:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( priorityComboBox, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Состояние:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( statusComboBox, new GridBagConstraints( 1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        return panel;
    }

    /**
     * Five labelled fields in rows 0-4; only the minutes field has weightx 1, which widens the
     * shared column for all of them.
     */
    private JPanel getRunTimePanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( "Время запуска" ));
        panel.add( new JLabel( "Минуты:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( min, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Часы:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( hh, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Дни месяца:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( dm, new GridBagConstraints( 1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Дни недели:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( dw, new GridBagConstraints( 1, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Месяцы:" ), new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( mm, new GridBagConstraints( 1, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        return panel;
    }

    private JPanel getCommentPanel()
    {
        commentTextArea = new BGTextArea( 2, 20 );
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Комментарий" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( commentTextArea ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
        panel.add( new JLabel( "<html><small>* Состояние и Комментарий доступны для редактирования при наличии 2 и более задач<small></html>)" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 10, 5, 0, 5 ), 0, 0 ) );
        return panel;
    }

    /**
     * Tab with an add/edit/delete toolbar above the task list, which also supports drag-and-drop
     * reordering and double-click editing.
     */
    private JPanel getTasksPanel()
    {
        BGToolBar toolBar = new BGToolBar( true );
        toolBar.add( new BGUAction( "add", "Новая задача", ClientUtils.getIcon( "add" ) )
        {
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                // Only a non-null result from the editor is appended, so closing it without data
                // leaves taskItems unchanged.
                TaskDependentEditor editor = new TaskDependentEditor( "Новая задача", new DependentTask(), parentPanel );
                editor.open();
                if(editor.getData() != null ) {
                    taskItems.add( editor.getData() );
                    setTaskData();
                }
            }
        } );
        toolBar.add( Box.createHorizontalStrut( 5 ) );
        toolBar.add( editAction );
        toolBar.add( Box.createHorizontalStrut( 5 ) );
        toolBar.add( new BGUAction( "delete", "Удаление задачи", ClientUtils.getIcon( "delete" ) )
        {
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                TaskDataListItem item = taskList.getSelectedValue();
                if(item == null )
                {
                    ClientUtils.showErrorMessageDialog( "Выберите задачу" );
                    return;
                }

                // List.remove(Object) drops the first element equal to the selected task, then the
                // view is rebuilt.
                if(ClientUtils.confirmDelete( item.getDependentTask().getTitle() ))
                {
                    taskItems.remove( item.getDependentTask() );
                    setTaskData();
                }
            }
        } );

        taskList = new BGUList<>();
        taskList.setDragEnabled( true );
        // INSERT mode yields drop indices between rows (0 to size), which
        // ListItemTransferHandler.importData turns into a move within taskItems.
        taskList.setDropMode( DropMode.INSERT );
        taskList.setTransferHandler( new ListItemTransferHandler() );
        taskList.setCellRenderer( new TasksListCellRenrerer() );
        // Single selection matters because edit, delete and the drag transferable all read one
        // selected value.
        taskList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        taskList.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) )
                {
                    // Double left click reuses editAction; the null event is fine because that
                    // action does not read it.
                    editAction.actionPerformed( null );
                }
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( toolBar, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( taskList, 800, 350 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        return panel;
    }

    /**
     * Copies data into the controls. Priority is chosen by matching id in priorityItems; if no id
     * matches, the default from getTaskPanel stays. It ends with setTaskData so the list and the
     * enabled state follow taskItems.
     */
    public void setTask()
    {
        periodPanel.setPeriod( data.getPeriod() );
        commentTextArea.setText( data.getComment() );

        for(IdTitle idTitle : parentPanel.priorityItems )
        {
            if(idTitle.getId() == data.getPriority() )
            {
                priorityComboBox.setSelectedItem( idTitle );
                break;
            }
        }

        statusComboBox.setSelectedItem( data.getTaskStatus() );
        // The second argument is the base: months, days and weekdays use 1, hours and minutes 0,
        // the same bases doApply passes to packValues, so a load-then-save keeps the values.
        mm.setText( Utils.unpackValues( data.getMonth(), 1 ) );
        dm.setText( Utils.unpackValues( data.getDay(), 1 ) );
        dw.setText( Utils.unpackValues( data.getDayOfWeek(), 1 ) );
        hh.setText( Utils.unpackValues( data.getHour(), 0 ) );
        min.setText( Utils.unpackValues( data.getMin(), 0 ) );
        setTaskData();
    }

    /**
     * Replaces the whole list model with fresh wrappers, so it has to be called after every change
     * to taskItems.
     */
    public void setTaskData()
    {
        taskList.setData( taskItems.stream()
            .map( TaskDataListItem::new ).collect( Collectors.toList() ) );

        // Status and comment are enabled only with two or more tasks, as the comment panel's hint
        // label says.
        boolean enable = taskItems.size() > 1;
        statusComboBox.setEnabled( enable );
        commentTextArea.setEnabled( enable );
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // An empty task list stops the save with a message and returns false, leaving data
        // untouched.
        if(taskItems == null || taskItems.isEmpty() )
        {
            ClientUtils.showErrorMessageDialog( "Необходимо добавить хотя бы одну задачу" );
            return false;
        }
        // All five range checks come before any field of data is written, so if a check throws,
        // data keeps its old values.
        ClientUtils.checkValues( min, 0, 59 );
        ClientUtils.checkValues( hh, 0, 23 );
        ClientUtils.checkValues( dw, 1, 7 );
        ClientUtils.checkValues( dm, 1, 31 );
        ClientUtils.checkValues( mm, 1, 12 );

        // Minutes are passed to setMin without an int cast, unlike the other four packed fields.
        data.setMin( Utils.packValues( Utils.toList( min.getText() ), 0 ) );
        data.setHour( (int)Utils.packValues( Utils.toList( hh.getText() ), 0 ) );
        data.setDay( (int)Utils.packValues( Utils.toList( dm.getText() ), 1 ) );
        data.setDayOfWeek( (int)Utils.packValues( Utils.toList( dw.getText() ), 1 ) );
        data.setMonth( (int)Utils.packValues( Utils.toList( mm.getText() ), 1 ) );
        data.setPeriod( periodPanel.getPeriod() );
        data.setTaskStatus( (TaskStatus)statusComboBox.getSelectedItem() );
        data.setPriority( priorityComboBox.getSelectedItem().getId() );
        // When the comment area is disabled, that is with a single task, an empty comment is
        // saved no matter what text it holds.
        data.setComment( commentTextArea.isEnabled() ? commentTextArea.getText() : "" );

        // The list goes into data in the order the user left it after drag-and-drop.
        data.setDependentTasks( taskItems );

        // The task's own class fields are reset (empty params and class name, plugin off, module
        // id -2), so its content is held only in the dependent task list stored just above.
        data.setParams( "" );
        data.setClassName( "" );
        data.setPlugin( false );
        data.setModuleId( -2 );

        // An exception from updateTask leaves doApply through its throws clause before the
        // refresh; true is returned only after the update returns.
        parentPanel.getSchedulerService().updateTask( data );
        parentPanel.performAction( "refresh" );
        return true;
    }

    /**
     * One panel and one set of labels are reused for every cell; getListCellRendererComponent
     * rewrites every label text each call, so no values carry over between rows.
     */
    public class TasksListCellRenrerer
        extends DefaultListCellRenderer
    {
        private JPanel panel = new JPanel( new GridBagLayout() );

        private JLabel titleLabel = new JLabel();
        private JLabel moduleLabel = new JLabel();
        private JLabel priorityLabel = new JLabel();
        private JLabel statusLabel = new JLabel();
        private JLabel commentLabel = new JLabel();

        public TasksListCellRenrerer()
        {
            // The title is bold at 1.2 times the default size; the comment is italic at the same
            // size.
            titleLabel.setFont( titleLabel.getFont().deriveFont( Font.BOLD )
                .deriveFont( titleLabel.getFont().getSize2D() * 1.2f ) );

            commentLabel.setFont( commentLabel.getFont().deriveFont( Font.ITALIC )
                .deriveFont( commentLabel.getFont().getSize2D() * 1.0f ) );

            // Module, priority, status and comment share the look-and-feel's inactive text colour
            // to set them apart from the title.
            Color fgColor = UIManager.getColor( "TextField.inactiveForeground" );
            moduleLabel.setForeground( fgColor );
            priorityLabel.setForeground( fgColor );
            statusLabel.setForeground( fgColor );
            commentLabel.setForeground( fgColor );

            panel.add( titleLabel, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            panel.add( getPropertyPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 15, 0, 5 ), 0, 0 ) );
            panel.add( commentLabel, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 20, 5, 5 ), 0, 0 ) );


        }

        /**
         * Module, status and priority sit in one row; setOpaque(false) lets the outer panel's
         * selection background show through.
         */
        private JPanel getPropertyPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( moduleLabel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
            panel.add( statusLabel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 25, 0, 5 ), 0, 0 ) );
            panel.add( priorityLabel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 25, 0, 5 ), 0, 0 ) );
            panel.setOpaque( false );
            return panel;
        }

        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            // The cast holds because setTaskData fills the list only with TaskDataListItem
            // objects.
            DependentTask dependentTask = ((TaskDataListItem)value).getDependentTask();

            // Module keys carry a "p" prefix for plugins, e.g. module id 5 gives "p5" for a plugin
            // and "5" otherwise; with no match, a KeyValue whose value is mid is used, so the raw
            // key is shown.
            String mid = (dependentTask.isPlugin() ? "p" : "") + dependentTask.getModuleId();
            KeyValue module = parentPanel.modules.stream().filter( kv -> kv.getKey().equals( mid ) ).findFirst().orElse( new KeyValue( "", mid ) );

            String title = dependentTask.getTitle();
            titleLabel.setText( title == null ? "Не указана" : title );

            moduleLabel.setText( (dependentTask.isPlugin() ? "Плагин: " : "Модуль: ") + module.getValue() );

            // Priority title is found by id in priorityItems; with no match the fallback
            // IdTitle(0, "пакета") supplies the title.
            priorityLabel.setText( "Приоритет: " + parentPanel.priorityItems.stream()
                .filter( priority -> priority.getId() == dependentTask.getPriority() )
                .findFirst().orElse( new IdTitle( 0, "пакета" ) ).getTitle() );

            TaskStatus taskStatus = dependentTask.getTaskStatus();
            statusLabel.setText( "Статус: " + (taskStatus != null ? taskStatus.getStatusTitle() : "?") );
            // The trailing non-breaking space keeps the label text non-empty, so the comment row
            // keeps its height even with an empty comment.
            commentLabel.setText( dependentTask.getComment() + "\u00a0" );

            // Only the background follows the selection; label colours stay fixed.
            panel.setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
            return panel;
        }
    }

    /**
     * Shared by the toolbar button and double-click; it opens TaskDependentEditor on the selected
     * item's own DependentTask object, or shows an error when nothing is selected.
     */
    BGUAction editAction = new BGUAction( "edit", "Редактирование задачи", ClientUtils.getIcon( "edit" ) )
    {
        @Override
        public void actionPerformed( ActionEvent ae )
        {
            taskList.optSelectedValue().ifPresentOrElse(
                item -> new TaskDependentEditor( "Редактор задачи", item.getDependentTask(), parentPanel ).open(),
                () -> ClientUtils.showErrorMessageDialog( "Выберите задачу" ) );
        }
    };

    /**
     * Reorders items within taskList by drag-and-drop; the data carried is the list's selected
     * item.
     */
    class ListItemTransferHandler
        extends TransferHandler
    {
        private final DataFlavor localObjectFlavor = new DataFlavor( TaskDataListItem.class, "TaskDataListItem" );

        public ListItemTransferHandler()
        {
            super();
        }

        @Override
        public int getSourceActions( JComponent c )
        {
            // Only MOVE is offered, so a drag never copies a task.
            return MOVE;
        }

        @Override
        protected Transferable createTransferable( JComponent c )
        {
            return new Transferable()
            {
                @Override
                public boolean isDataFlavorSupported( DataFlavor flavor )
                {
                    // Every flavor is reported as supported, and getTransferData ignores the
                    // flavor and returns the current selection, the item being dragged.
                    return true;
                }

                @Override
                public DataFlavor[] getTransferDataFlavors()
                {
                    return new DataFlavor[] {localObjectFlavor};
                }

                @Override
                public Object getTransferData( DataFlavor flavor )
                    throws UnsupportedFlavorException, IOException
                {
                    return taskList.getSelectedValue();
                }
            };
        }

        @Override
        public boolean canImport( TransferHandler.TransferSupport info )
        {
            // Any drop on the list is accepted; importData does the actual move.
            return true;
        }

        @Override
        public boolean importData( TransferHandler.TransferSupport info )
        {
            JList.DropLocation dropLocation = (JList.DropLocation)info.getDropLocation();
            // The cursor is reset to the default as soon as a drop arrives.
            info.getComponent().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );

            try
            {
                int toIndex = dropLocation.getIndex();
                TaskDataListItem taskDataListItem = (TaskDataListItem)info.getTransferable().getTransferData( localObjectFlavor );
                // fromIndex is found by equality in taskItems, so with equal tasks in the list the
                // first one is moved.
                int fromIndex = taskItems.indexOf( taskDataListItem.getDependentTask() );

                // Moving up removes first, then inserts: for [A,B,C], dragging C (2) to 0 gives
                // [A,B] then [C,A,B].
                if(fromIndex > toIndex)
                {
                    taskItems.remove( fromIndex );
                    taskItems.add( toIndex, taskDataListItem.getDependentTask() );
                    setTaskData();
                }
                else if(toIndex > fromIndex)
                {
                    // insert first so that fromIndex, which lies before toIndex, stays valid
                    taskItems.add( toIndex, taskDataListItem.getDependentTask() );
                    // Example: for [A,B,C], dragging A (0) to the end (toIndex 3) gives [A,B,C,A]
                    // then [B,C,A]; toIndex 1, just after itself, gives [A,A,B,C] then [A,B,C]
                    // again.
                    taskItems.remove( fromIndex );
                    setTaskData();
                }

                // True is also returned when toIndex equals fromIndex and nothing moved.
                return true;
            }
            catch( Exception e )
            {
                // Any failure, such as a transfer error or a failed cast, is shown in a dialog and
                // the drop is reported as not imported.
                ClientUtils.showErrorMessageDialog( e );
                return false;
            }
        }
    }
}
