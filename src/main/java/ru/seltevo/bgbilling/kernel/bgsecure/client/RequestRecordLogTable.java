/*
 * A single-selection table of user action recordings. setData keeps the current selection across
 * reloads by finding the record with the same id in the new rows. The inner model turns user ids
 * into names through a user directory. It loads that directory from the client context on first
 * use and drops it on every setData, so each data load reads the directory again. The action
 * column shows the size of each record's action set.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.util.List;

import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица записей действий пользователей: название, пользователь, начало, окончание и число
 * действий. Выбранная запись остаётся выбранной после новых данных.
 */
public class RequestRecordLogTable
    extends BGUTable {

    public RequestRecordLogTable( ClientContext context ) {
        super( new LogTableModel( context ) );
        // Only one row can be selected, which matches getSelectedRequest returning a single
        // record.
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }

    private LogTableModel model() {
        return (LogTableModel)getModel();
    }

    /**
     * Выбранная запись, либо null.
     */
    public RequestRecordLog getSelectedRequest() {
        return model().getSelectedRow();
    }

    public void setData( List<RequestRecordLog> data ) {
        // The selection is read before the rows are replaced. It is then matched by id, not by
        // object, so a reloaded record with the same id is selected again. If that id is gone from
        // the new data, nothing is selected.
        RequestRecordLog selected = getSelectedRequest();
        model().setData( data );
        if( selected != null ) {
            model().getRows().stream().filter( log -> log.getId() == selected.getId() ).findFirst().ifPresent( model()::setSelectedRow );
        }
    }

    private static class LogTableModel
        extends BGTableModel<RequestRecordLog> {

        private final ClientContext context;
        /**
         * Cached user directory. A null value means it will be fetched on next use.
         */
        private Directory<UserInfo> users;

        LogTableModel( ClientContext context ) {
            super( RequestRecordLogTable.class.getName() );
            this.context = context;
        }

        @Override
        protected void initColumns() {
            addColumn( "Название", -1, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Пользователь", 200, 150, 300, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Начало", 150, 150, 150, "startRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Окончание", 150, 150, 150, "endRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Действий", 80, 80, 100, "actions", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public void setData( List<RequestRecordLog> data ) {
            // Dropping the cache makes the next cell render fetch the directory again, so users
            // added since the last load are named.
            users = null;
            super.setData( data );
        }

        @Override
        public Object getValueAt( RequestRecordLog row, int column ) throws Exception {
            switch( getIdentifier( column ) ) {
                case "userId": {
                    UserInfo user = users().get( row.getUserId() );
                    // A user missing from the directory is shown by code, e.g. id 42 becomes
                    // "#42".
                    return user != null ? user.getGuiTitle() : "#" + row.getUserId();
                }
                case "actions":
                    // Counts distinct actions, since the set treats two actions with the same
                    // module and code as one.
                    return row.getActions().size();
                default:
                    return super.getValueAt( row, column );
            }
        }

        /**
         * Fetched lazily on the first user cell. A BGException from getDirectory propagates out of
         * getValueAt.
         */
        private Directory<UserInfo> users() throws BGException {
            if( users == null ) {
                users = context.getDirectory( UserInfo.class );
            }
            return users;
        }
    }
}
