/*
 * JTable that, when its model is a BGTableModel, copies each column description onto the view
 * columns: minimum, maximum and preferred widths, renderer, identifier and sortability. It does
 * this at construction and again whenever columns are rebuilt from the model. A TableRowSorter is
 * installed before the first pass so sortability can be set on it, and getSort turns the sorter's
 * keys back into column identifiers. A right-button release shows a popup menu that callers fill
 * through getPopupMenu.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица над BGTableModel: ширины, отрисовщики и сортируемость столбцов берёт из модели,
 * показывает своё меню по правой кнопке.
 */
public class BGUTable extends JTable {

    /**
     * Created on the first getPopupMenu call; while null, right clicks show nothing.
     */
    private JPopupMenu popupMenu;

    public BGUTable( TableModel model ) {
        super( model );
        // The sorter must exist before applyColumns runs, because that is where per-column
        // sortability is set on it.
        setRowSorter( new TableRowSorter<>( model ) );
        applyColumns();
        addMouseListener( new MouseAdapter() {

            @Override
            public void mouseReleased( MouseEvent e ) {
                // An empty menu is not shown, so a table whose menu was never filled ignores right
                // clicks.
                if( SwingUtilities.isRightMouseButton( e ) && popupMenu != null && popupMenu.getComponentCount() > 0 ) {
                    popupMenu.show( BGUTable.this, e.getX(), e.getY() );
                }
            }
        } );
    }

    @Override
    public void createDefaultColumnsFromModel() {
        // When JTable builds columns inside its own constructor, no row sorter exists yet, so
        // sortability is set only by the later applyColumns call in this class's constructor.
        super.createDefaultColumnsFromModel();
        applyColumns();
    }

    private void applyColumns() {
        // Only BGTableModel carries column descriptions; any other model keeps JTable's defaults.
        if( !(getModel() instanceof BGTableModel) || columnModel == null ) {
            return;
        }
        BGTableModel<?> model = (BGTableModel<?>)getModel();
        for( int i = 0; i < getColumnModel().getColumnCount(); i++ ) {
            TableColumn tableColumn = getColumnModel().getColumn( i );
            // View columns can be moved, so the description is looked up by model index rather
            // than by view position.
            BGTableModel.Column column = model.getColumn( tableColumn.getModelIndex() );
            // A negative value leaves the width as JTable set it; for example, a minWidth of -1
            // keeps the default minimum.
            if( column.minWidth >= 0 ) {
                tableColumn.setMinWidth( column.minWidth );
            }
            if( column.maxWidth >= 0 ) {
                tableColumn.setMaxWidth( column.maxWidth );
            }
            if( column.width >= 0 ) {
                tableColumn.setPreferredWidth( column.width );
            }
            if( column.renderer != null ) {
                tableColumn.setCellRenderer( column.renderer );
            }
            tableColumn.setIdentifier( column.identifier );
            if( getRowSorter() instanceof DefaultRowSorter ) {
                ((DefaultRowSorter<?, ?>)getRowSorter()).setSortable( tableColumn.getModelIndex(), column.sortable );
            }
        }
    }

    /**
     * Столбцы, которым не хватает ширины окна таблицы, прокручиваются, а не уходят за его край.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        // With a 300-pixel parent and a 450-pixel minimum size this returns false, so columns keep
        // their widths and a horizontal scroll bar can appear instead of the columns being
        // squeezed.
        return super.getScrollableTracksViewportWidth() && (getParent() == null || getParent().getWidth() >= getMinimumSize().width);
    }

    /**
     * Принимает значение ячейки, правка которой ещё не закончена.
     */
    public void stopEditing() {
        if( getCellEditor() != null ) {
            // Writes the editor value into the model; if the editor rejects the value,
            // stopCellEditing returns false and editing goes on.
            getCellEditor().stopCellEditing();
        }
    }

    /**
     * Текущая сортировка: идентификаторы столбцов с "asc" или "desc", например "name desc".
     */
    public String[] getSort() {
        // Without a sorter or a BGTableModel there are no identifiers, so an empty array is
        // returned.
        if( getRowSorter() == null || !(getModel() instanceof BGTableModel) ) {
            return new String[0];
        }
        List<? extends RowSorter.SortKey> keys = getRowSorter().getSortKeys();
        String[] result = new String[keys.size()];
        for( int i = 0; i < result.length; i++ ) {
            RowSorter.SortKey key = keys.get( i );
            // Sort keys carry model column indexes and come in priority order, so the first
            // element is the primary sort, for example {"name desc", "date asc"}.
            result[i] = ((BGTableModel<?>)getModel()).getIdentifier( key.getColumn() )
                        + (key.getSortOrder() == SortOrder.DESCENDING ? " desc" : " asc");
        }
        return result;
    }

    public JPopupMenu getPopupMenu() {
        if( popupMenu == null ) {
            popupMenu = new JPopupMenu();
        }
        return popupMenu;
    }

    /**
     * Контекст панели, в которую вложена таблица.
     */
    public ClientContext getContext() {
        BGUPanel panel = (BGUPanel)SwingUtilities.getAncestorOfClass( BGUPanel.class, this );
        // Outside any BGUPanel, for example before the table is added to one, each call returns a
        // new context with module "kernel" and all ids zero.
        return panel != null ? panel.getContext() : new ClientContext( "kernel", 0, 0, "" );
    }
}
