/*
 * Shows a list of parameters with a read and a write access level for each, where a level is an
 * index into ITEMS (0 or 1). Parameters come in as JSON objects or XML elements through setData.
 * The set's own access comes in as "id:read:write" strings through setValues and is kept in a map
 * keyed by parameter id. Any parameter missing from the map shows the pair given by setDefault. A
 * cell edit stores the effective pair in the map. getValues writes back only the rows whose stored
 * pair differs from the current defaults, so the defaults must be set before the values are read
 * back.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.swing.table.DefaultTableCellRenderer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Доступ набора разрешений к параметрам (договоров или объектов): параметр, чтение и запись.
 * Уровень доступа в ячейке - номер в getUserEditerItems(). Значения набора - строки
 * "код:чтение:запись" для параметров, доступ к которым отличается от доступа по умолчанию.
 */
public class ContractParameterTableModel
    extends BGTableModel<ContractParameterTableModel.Parameter> {

    /** Уровни доступа по номерам. */
    private static final String[] ITEMS = { "Запрещено", "Разрешено" };

    /** Параметр: код и название. */
    public static class Parameter {
        private final int id;
        private final String title;

        public Parameter( int id, String title ) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Both defaults start at 1 until setDefault is called. getValueAt uses them for parameters
     * without their own pair, and getValues uses them to decide which pairs are worth writing out.
     */
    private int defaultRead = 1;
    private int defaultWrite = 1;
    /** Доступ, заданный набором: код параметра - {чтение, запись}. */
    private final Map<Integer, int[]> values = new HashMap<>();

    public ContractParameterTableModel( String name ) {
        super( name );
    }

    @Override
    protected void initColumns() {
        // Shows an Integer from 0 to ITEMS.length - 1 as its name. Anything else, such as a stored
        // level of 2 or -1, is shown unchanged.
        DefaultTableCellRenderer levelRenderer = new DefaultTableCellRenderer() {
            @Override
            protected void setValue( Object value ) {
                super.setValue( value instanceof Integer level && level >= 0 && level < ITEMS.length ? ITEMS[level] : value );
            }
        };
        // Column order matters here. getValueAt and setValueAt use column - 1 as the index into
        // the {read, write} pair, so read must stay at column 1 and write at column 2.
        addColumn( "Параметр", Object.class, -1, 200, -1, "title", true, false, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "Чтение", Object.class, 150, 100, 200, "read", false, true, levelRenderer );
        addColumn( "Запись", Object.class, 150, 100, 200, "write", false, true, levelRenderer );
    }

    /**
     * Названия уровней доступа по номерам.
     */
    public String[] getUserEditerItems() {
        // Returns a copy, so a caller that changes the array cannot alter the shared static names.
        return ITEMS.clone();
    }

    /**
     * Доступ по умолчанию: у параметров, для которых набор не задал свой.
     */
    public void setDefault( int read, int write ) {
        defaultRead = read;
        defaultWrite = write;
        fireTableDataChanged();
    }

    /**
     * Параметры из JSON [{id, title}].
     */
    public void setData( JSONArray parameters ) {
        List<Parameter> rows = new ArrayList<>();
        // getJSONObject and getInt throw if an element is not an object or has no id. optString
        // gives an empty title when "title" is absent.
        for( int i = 0; i < parameters.length(); i++ ) {
            JSONObject parameter = parameters.getJSONObject( i );
            rows.add( new Parameter( parameter.getInt( "id" ), parameter.optString( "title" ) ) );
        }
        setData( rows );
    }

    /**
     * Параметры из элементов &lt;row id=".." title=".."/&gt;.
     */
    public void setData( Iterable<Element> parameters ) {
        List<Parameter> rows = new ArrayList<>();
        for( Element parameter : parameters ) {
            // DOM getAttribute returns an empty string for a missing attribute, so a row without a
            // title gets "".
            rows.add( new Parameter( Utils.parseInt( parameter.getAttribute( "id" ) ), parameter.getAttribute( "title" ) ) );
        }
        setData( rows );
    }

    /**
     * Доступ, заданный набором: строки "код:чтение:запись".
     */
    public void setValues( List<String> items ) {
        // Clearing first makes each call a replacement, not a merge. A null list leaves every
        // parameter on the defaults.
        values.clear();
        for( String item : items == null ? List.<String> of() : items ) {
            // For example, "12:0:1" splits into three parts and stores {0, 1} for id 12. An item
            // such as "12:0" is skipped silently, and for a repeated id the last item wins.
            String[] parts = item.split( ":" );
            if( parts.length == 3 ) {
                values.put( Utils.parseInt( parts[0] ), new int[] { Utils.parseInt( parts[1] ), Utils.parseInt( parts[2] ) } );
            }
        }
        fireTableDataChanged();
    }

    /**
     * Доступ к параметрам таблицы, отличный от доступа по умолчанию: "код:чтение:запись" через
     * запятую.
     */
    public String getValues() {
        StringJoiner result = new StringJoiner( "," );
        // Only ids present among the table rows are written; map entries for other ids are
        // dropped. With defaults 1/1 and the map {12: {0,1}, 13: {1,1}}, the result is "12:0:1".
        for( Parameter parameter : getRows() ) {
            int[] value = values.get( parameter.getId() );
            if( value != null && (value[0] != defaultRead || value[1] != defaultWrite) ) {
                result.add( parameter.getId() + ":" + value[0] + ":" + value[1] );
            }
        }
        return result.toString();
    }

    @Override
    public Object getValueAt( Parameter row, int column ) throws Exception {
        if( column == 0 ) {
            return row.getTitle();
        }
        // The fallback array is created anew on each call and is not stored, so reading a cell
        // never adds a map entry.
        int[] value = values.getOrDefault( row.getId(), new int[] { defaultRead, defaultWrite } );
        return value[column - 1];
    }

    @Override
    public void setValueAt( Object value, int rowIndex, int column ) {
        // Edits to column 0 (the title) and non-Integer values are ignored.
        if( column > 0 && value instanceof Integer level ) {
            Parameter row = getRows().get( rowIndex );
            // Works on a copy of the effective pair and then puts it back, so the map always gets
            // a full pair even when the row had none. For example, with defaults 1/1, setting read
            // to 0 stores {0, 1}.
            int[] current = values.getOrDefault( row.getId(), new int[] { defaultRead, defaultWrite } ).clone();
            current[column - 1] = level;
            values.put( row.getId(), current );
            // Only the edited cell is repainted.
            fireTableCellUpdated( rowIndex, column );
        }
    }
}
