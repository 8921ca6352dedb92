/*
 * Keeps a check mark inside each BGUListItem, apart from the JList's own row highlight. A click
 * inside a row or the space key flips the item's flag through toggle, and CheckBoxRenderer draws
 * that flag as a check box. getListIds and getListValues read the flags back in model order, and
 * setListValues rewrites every flag from a code string. Callers add and remove items through
 * getListModel.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;

/**
 * Список с флажками: элемент BGUListItem отмечается щелчком мыши или пробелом, отмеченные
 * элементы читаются и задаются списком кодов через запятую. Фильтр набором текста в этом списке
 * отключён: список показывает все свои элементы.
 */
public class BGControlPanelListSelect extends JPanel {

    /**
     * Every KEY_TYPED event is consumed here and never reaches BGUList, so a typed character
     * changes nothing but the marks. Key presses such as arrows still go to super and move the
     * highlight.
     */
    private final BGUList<BGUListItem> list = new BGUList<>() {
        @Override
        protected void processKeyEvent( KeyEvent e ) {
            if( e.getID() == KeyEvent.KEY_TYPED ) {
                if( e.getKeyChar() == ' ' && isEnabled() ) {
                    // Space flips every highlighted row separately, so checked and unchecked rows
                    // highlighted together each reverse their own state.
                    for( int index : getSelectedIndices() ) {
                        toggle( index );
                    }
                }
                e.consume();
                return;
            }
            super.processKeyEvent( e );
        }
    };

    public BGControlPanelListSelect() {
        this( 0, 0 );
    }

    /**
     * @param width предпочтительная ширина списка, 0 - по содержимому
     * @param height предпочтительная высота списка, 0 - по содержимому
     */
    public BGControlPanelListSelect( int width, int height ) {
        super( new BorderLayout() );
        list.setCellRenderer( new CheckBoxRenderer() );
        list.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                // locationToIndex gives the nearest row even for a click below the last one, so
                // the bounds check stops a click in empty space from toggling that row. An empty
                // list gives -1.
                int index = list.locationToIndex( e.getPoint() );
                if( index >= 0 && list.isEnabled() && list.getCellBounds( index, index ).contains( e.getPoint() ) ) {
                    toggle( index );
                }
            }
        } );
        JScrollPane scrollPane = new JScrollPane( list );
        // Both sizes must be positive to take effect; if either is 0, the scroll pane keeps its
        // content-based preferred size.
        if( width > 0 && height > 0 ) {
            scrollPane.setPreferredSize( new Dimension( width, height ) );
        }
        add( scrollPane, BorderLayout.CENTER );
    }

    public BGUList<BGUListItem> getList() {
        return list;
    }

    public DefaultListModel<BGUListItem> getListModel() {
        return list.getModel();
    }

    /**
     * Коды отмеченных элементов через запятую, например "1,5,7".
     */
    public String getListValues() {
        return getListIds().stream().map( String::valueOf ).collect( Collectors.joining( "," ) );
    }

    /**
     * Отмечает элементы с кодами из строки (через запятую), с остальных отметка снимается.
     */
    public void setListValues( String values ) {
        Set<Integer> ids = new HashSet<>();
        // Codes may be split by commas, semicolons or whitespace in any mix, so "1, 5;7" gives 1,
        // 5 and 7. Empty tokens are skipped and null unchecks every item. A non-numeric token
        // throws NumberFormatException before any item changes.
        for( String value : values == null ? new String[0] : values.trim().split( "[,;\\s]+" ) ) {
            if( !value.isEmpty() ) {
                ids.add( Integer.parseInt( value ) );
            }
        }
        DefaultListModel<BGUListItem> model = list.getModel();
        for( int i = 0; i < model.getSize(); i++ ) {
            model.get( i ).setSelected( ids.contains( model.get( i ).getId() ) );
        }
        list.repaint();
    }

    /**
     * Коды отмеченных элементов в порядке списка.
     */
    public List<Integer> getListIds() {
        List<Integer> ids = new ArrayList<>();
        DefaultListModel<BGUListItem> model = list.getModel();
        for( int i = 0; i < model.getSize(); i++ ) {
            if( model.get( i ).isSelected() ) {
                ids.add( model.get( i ).getId() );
            }
        }
        return ids;
    }

    private void toggle( int index ) {
        BGUListItem item = list.getModel().get( index );
        item.setSelected( !item.isSelected() );
        // The flag lives in the item and the model is not touched, so the row would not redraw
        // without this call.
        list.repaint( list.getCellBounds( index, index ) );
    }

    /**
     * Рисует элемент флажком с его названием.
     */
    private static class CheckBoxRenderer extends JCheckBox implements ListCellRenderer<BGUListItem> {

        @Override
        public Component getListCellRendererComponent( JList<? extends BGUListItem> list, BGUListItem item, int index,
                                                       boolean isSelected, boolean cellHasFocus ) {
            // One check box is reused for every row, so each property is set on every call to keep
            // one row's text, mark or colours out of the next; a null item draws as an empty
            // unchecked box.
            setText( item == null ? "" : item.getGuiTitle() );
            setSelected( item != null && item.isSelected() );
            setEnabled( list.isEnabled() );
            setFont( list.getFont() );
            setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
            setForeground( isSelected ? list.getSelectionForeground() : list.getForeground() );
            return this;
        }
    }
}
