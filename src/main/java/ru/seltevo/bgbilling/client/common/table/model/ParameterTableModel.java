/*
 * Table model for parameter rows held as JSONObject. Four text columns, all left-aligned, each
 * read from the row's field that matches the column identifier.
 */
package ru.seltevo.bgbilling.client.common.table.model;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица параметров, каждый - JSON-объект с полями key, value, defaultValue и title.
 */
public class ParameterTableModel extends BGTableModel<JSONObject> {

    public ParameterTableModel() {
        super( ParameterTableModel.class.getName() );
    }

    @Override
    protected void initColumns() {
        // The "key", "value", "defaultValue" and "title" strings are the column identifiers that
        // getValue looks up in the row.
        addColumn( "Параметр", 150, 100, -1, "key", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "Значение", 150, 100, -1, "value", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "По умолчанию", 120, 80, -1, "defaultValue", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "Описание", 250, 100, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
    }

    @Override
    public Object getValue( JSONObject row, int column ) {
        // optString turns a missing field into an empty string and a non-string value into its
        // text. Only a null row yields null.
        return row == null ? null : row.optString( getIdentifier( column ) );
    }
}
