/*
 * Shows one object's status periods and adds new ones. The owner supplies the status choices and
 * the object id through setters. The refresh action loads rows only for a positive id and passes
 * null otherwise, and the new action opens StatusDialog only for a positive id. The dialog saves
 * through ContractObjectService, then refreshes before notifying listeners.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectStatus;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Вкладка "Статус объекта": периоды статусов объекта; "Добавить" ставит новый статус с даты,
 * после чего панель сообщает об этом свойством "statusUpdate".
 */
public class ObjectStatusEditor
    extends BGUPanel {

    /**
     * Starts as an empty list rather than null, so the dialog has a list even before setStatusList
     * is called.
     */
    private List<Status> statusList = new ArrayList<>();
    /**
     * -1 means no object; both actions check for a positive id.
     */
    private int objectId = -1;
    private final BGTableModel<ObjectStatus> model = new BGTableModel<>( ObjectStatusEditor.class.getName() ) {

        @Override
        protected void initColumns() {
            addColumn( "Статус", 150, 100, -1, "title", false );
            addColumn( "С даты", Date.class, 100, 80, 150, "dateFrom", false );
            addColumn( "По дату", Date.class, 100, 80, 150, "dateTo", false );
            addColumn( "Комментарий", 250, 100, -1, "comment", false );
        }
    };

    public void setStatusList( List<Status> statusList ) {
        this.statusList = statusList;
    }

    public void setObjectId( int objectId ) {
        this.objectId = objectId;
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( this, e -> model.setData( objectId > 0 ? service().objectStatusList( objectId ) : null ) );
        new BGActionNew( this, e -> {
            if( objectId > 0 ) {
                new StatusDialog().open();
            }
        } );
    }

    @Override
    protected void jbInit() {
        JPanel buttons = new JPanel();
        // Only the new action gets a button; refresh is run by the dialog through performAction.
        buttons.add( new JButton( getActionMap().get( "new" ) ) );
        setLayout( new BorderLayout() );
        add( buttons, BorderLayout.NORTH );
        add( new JScrollPane( new BGUTable( model ) ), BorderLayout.CENTER );
    }

    private ContractObjectService service() {
        return getContext().getWebService( ContractObjectService.class, 0 );
    }

    /**
     * Новый статус объекта: статус, дата начала и комментарий.
     */
    class StatusDialog
        extends BGEditorDialog<ObjectStatus> {

        private final BGUComboBox<Status> status = new BGUComboBox<>();
        private final BGTextField date = new BGTextField( 10 );
        private final BGTextField comment = new BGTextField( 40 );

        StatusDialog() {
            super( "Статус объекта", new ObjectStatus() );
        }

        @Override
        public void doDialogPanel() {
            // Read when the dialog is built, so each dialog uses the latest list from
            // setStatusList.
            status.setData( statusList );
            // Prefilled with today's date in the TimeUtils date format.
            date.setText( TimeUtils.formatDate( new Date() ) );
            addFieldV( "Статус:", status );
            addFieldV( "С даты (дд.мм.гггг):", date );
            addFieldV( "Комментарий:", comment );
        }

        @Override
        public boolean doApply() throws Exception {
            Date from = TimeUtils.parseDate( date.getText(), TimeUtils.DATE_FORMAT );
            // Both a status and a parseable date are required; returning false keeps the dialog
            // open.
            if( status.getSelectedItem() == null || from == null ) {
                ClientUtils.showErrorMessageDialog( "Выберите статус и введите дату!" );
                return false;
            }
            service().objectStatusChange( objectId, status.getSelectedItem().getId(), from, comment.getText() );
            // The table reloads before listeners hear of the change.
            performAction( "refresh" );
            // Old false and new true differ, so the event always fires; equal old and new values
            // would be dropped.
            firePropertyChange( "statusUpdate", false, true );
            return true;
        }
    }
}
