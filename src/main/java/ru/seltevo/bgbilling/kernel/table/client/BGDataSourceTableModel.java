/*
 * Client table model whose columns and rows come from the server's TableService table of the given
 * name. The first load fetches the column descriptions and builds the model's columns from them.
 * Every load replaces the rows, and the paged variant also updates the page controls. Cell values
 * are looked up by column id, and getSelectRow copies the selected row into a bean through its
 * setters. Server errors reach the caller as IllegalStateException.
 */
package ru.seltevo.bgbilling.kernel.table.client;

import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;

/**
 * Модель таблицы, столбцы и строки которой отдаёт таблица сервера с именем источника.
 */
public class BGDataSourceTableModel
    extends BGTableModel<BGUTableRowData> {

    /**
     * Source table name. It is sent with every tableData request and also ends the key passed to
     * super.
     */
    private final String name;
    /**
     * Stays empty until the first load. While it is empty, the next load takes its columns from
     * the response.
     */
    private List<BGUTableColumn> columns = List.of();

    public BGDataSourceTableModel( String name ) {
        // For the source "Foo", the key is this class's full name followed by ".Foo".
        super( BGDataSourceTableModel.class.getName() + "." + name );
        this.name = name;
    }

    @Override
    protected void initColumns() {
        // у источника 0 - ширина не задана (maxWidth 0 - постоянная ширина width), у модели это -1
        for( BGUTableColumn column : columns ) {
            // Example: width 150 with maxWidth 0 gives a maximum of 150, so the column is fixed at
            // 150. A width of 0 becomes -1, and a maxWidth of -1 passes through unchanged.
            int width = column.getWidth() > 0 ? column.getWidth() : -1;
            // Boolean columns get the Boolean class, which getValue relies on. The column id
            // becomes the identifier that getValue uses to look up the cell.
            addColumn( column.getTitle(), BGUTableColumn.TYPE_BOOLEAN.equals( column.getType() ) ? Boolean.class : Object.class, width,
                       column.getMinWidth() > 0 ? column.getMinWidth() : -1, column.getMaxWidth() == 0 ? width : column.getMaxWidth(), column.getId(), true );
        }
    }

    /**
     * Загружает столбцы (при первой загрузке) и строки таблицы сервера; ошибка сервера -
     * IllegalStateException с её текстом.
     */
    public void loadData( ClientContext context, BGUTableParams params ) {
        load( context, params );
    }

    /**
     * То же по страницам: страница и число записей ответа показываются в pagePanel и recordCount.
     */
    public void loadData( ClientContext context, BGUTableParams params, BGControlPanelPages pagePanel, JLabel recordCount ) {
        // A null page means the table has no pages, and then pagePanel and recordCount are left
        // unchanged.
        Page page = load( context, params ).getPage();
        if( page != null ) {
            pagePanel.setPage( page );
            recordCount.setText( "Записей: " + page.getRecordCount() );
        }
    }

    private BGUTableData load( ClientContext context, BGUTableParams params ) {
        BGUTableData data;
        try {
            // A BGException is rethrown as an unchecked IllegalStateException that carries only
            // its message.
            data = context.getWebService( TableService.class ).tableData( name, params );
        }
        catch( BGException e ) {
            throw new IllegalStateException( e.getMessage() );
        }
        // Columns are taken only on the first load. Column lists in later responses are ignored.
        if( columns.isEmpty() ) {
            columns = data.getColumns();
            reinitColumns();
        }
        // Each load replaces all rows with those in the response.
        setData( data.getRows() );
        return data;
    }

    @Override
    public Object getValue( BGUTableRowData row, int column ) {
        // The value is found by column id, and a missing value gives null. In a Boolean column,
        // null or any text other than "true" (ignoring case) shows as false.
        String value = row.optValue( getIdentifier( column ) ).orElse( null );
        return getColumnClass( column ) == Boolean.class ? Boolean.valueOf( value ) : value;
    }

    /**
     * Выбранная строка как объект type: его свойства (сеттеры) получают значения строки с теми же
     * именами; null - строка не выбрана.
     */
    public <T> T getSelectRow( Class<T> type ) {
        try {
            return selectRow( type );
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Setter names map to row keys: for example, setContractId reads "contractId". Values are
     * converted only for int (Utils.parseInt), boolean (Boolean.parseBoolean) and String
     * parameters. A setter with any other parameter type is invoked with null.
     */
    private <T> T selectRow( Class<T> type ) throws ReflectiveOperationException {
        BGUTableRowData row = getSelectedRow();
        if( row == null ) {
            return null;
        }
        // The type must have a public no-argument constructor. Any reflective failure reaches the
        // caller wrapped in IllegalStateException.
        T bean = type.getConstructor().newInstance();
        for( Method method : type.getMethods() ) {
            String name = method.getName();
            // The length check skips a method named just "set".
            if( name.startsWith( "set" ) && name.length() > 3 && method.getParameterCount() == 1 ) {
                String value = row.optValue( Character.toLowerCase( name.charAt( 3 ) ) + name.substring( 4 ) ).orElse( null );
                Class<?> param = method.getParameterTypes()[0];
                // A value that is absent from the row leaves the property at the value the
                // constructor gave it.
                if( value != null ) {
                    method.invoke( bean, param == int.class ? Utils.parseInt( value )
                        : param == boolean.class ? Boolean.parseBoolean( value ) : param == String.class ? value : null );
                }
            }
        }
        return bean;
    }
}
