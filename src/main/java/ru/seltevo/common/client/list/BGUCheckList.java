/*
 * A check list that keeps its check marks as a set of item ids, separate from the ordinary list
 * selection. A mouse press on a row, or Space over the selected rows, flips the marks through
 * `toggle`. The renderer reads the same set at paint time. Ids come from `BGUList.idOf`, which
 * calls `getId()`, so the marks survive filtering. `getSelectedIds` walks the full data, hidden
 * items included.
 */
package ru.seltevo.common.client.list;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Список с флажками. Флажок переключается щелчком по элементу или пробелом; отмеченные элементы
 * задаются и читаются по кодам (getId() элемента).
 */
public class BGUCheckList<T> extends BGUList<T> {

    /**
     * Holds ids, not indexes, so marks stay put when the filter hides or shows rows. It can hold
     * ids that are absent from the data, and `getSelectedIds` leaves those out.
     */
    private final Set<Integer> checked = new HashSet<>();

    public BGUCheckList() {
        super();
        setCellRenderer( new CheckRenderer() );
        addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent e ) {
                int index = locationToIndex( e.getPoint() );
                // `locationToIndex` returns the nearest row even for a point below the last one.
                // The cell-bounds check ignores presses in the empty area.
                if( isEnabled() && index >= 0 && getCellBounds( index, index ).contains( e.getPoint() ) ) {
                    toggle( getModel().getElementAt( index ) );
                }
            }
        } );
        // Space flips every selected row on its own. For example, with two rows selected, one
        // checked and one not, both flip.
        getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "toggleChecked" );
        getActionMap().put( "toggleChecked", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                if( isEnabled() ) {
                    getSelectedValuesList().forEach( BGUCheckList.this::toggle );
                }
            }
        } );
    }

    /**
     * Заменяет элементы списка и снимает все отметки.
     */
    @Override
    public void setData( List<? extends T> data ) {
        // Old ids could match items in the new data, so they are cleared first.
        checked.clear();
        super.setData( data );
    }

    /**
     * Отмечает элементы с кодами ids, остальные отметки снимаются.
     */
    public void setSelected( Collection<Integer> ids ) {
        // The set is replaced, not merged. A null collection leaves nothing checked.
        checked.clear();
        if( ids != null ) {
            checked.addAll( ids );
        }
        // The renderer reads `checked` only when painting, so a repaint is needed to show the new
        // marks.
        repaint();
    }

    /**
     * Коды отмеченных элементов в порядке списка.
     */
    public Set<Integer> getSelectedIds() {
        Set<Integer> result = new LinkedHashSet<>();
        // `getAllData` includes rows the filter hides, and the result keeps data order.
        for( T item : getAllData() ) {
            int id = idOf( item );
            if( checked.contains( id ) ) {
                result.add( id );
            }
        }
        return result;
    }

    @Override
    protected void processKeyEvent( KeyEvent e ) {
        // пробел переключает флажок и не попадает в фильтр
        if( e.getID() == KeyEvent.KEY_TYPED && e.getKeyChar() == ' ' ) {
            // Only the KEY_TYPED event stops here. The KEY_PRESSED of Space still reaches the
            // "toggleChecked" binding.
            e.consume();
            return;
        }
        super.processKeyEvent( e );
    }

    private void toggle( T item ) {
        int id = idOf( item );
        // `remove` returns false when the id was not present, which turns the check into an add.
        if( !checked.remove( id ) ) {
            checked.add( id );
        }
        repaint();
    }

    /**
     * One panel instance draws every cell, so each call must reset every property it sets.
     */
    private class CheckRenderer extends JPanel implements ListCellRenderer<T> {
        private final JCheckBox box = new JCheckBox();

        CheckRenderer() {
            super( new BorderLayout() );
            box.setBorder( BorderFactory.createEmptyBorder( 1, 2, 1, 2 ) );
            add( box, BorderLayout.CENTER );
        }

        @Override
        public Component getListCellRendererComponent( JList<? extends T> list, T value, int index, boolean isSelected,
                                                       boolean cellHasFocus ) {
            box.setText( value instanceof GuiTitlable ? ((GuiTitlable)value).getGuiTitle() : String.valueOf( value ) );
            // A null value is drawn unchecked without calling `idOf`, which would fail on null.
            box.setSelected( value != null && checked.contains( idOf( value ) ) );
            box.setEnabled( list.isEnabled() );
            box.setFont( list.getFont() );
            box.setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
            box.setForeground( isSelected ? list.getSelectionForeground() : list.getForeground() );
            return this;
        }
    }
}
