package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUList;

/**
 * Список элементов с флажками. Флажок ставится и снимается щелчком; отмеченные элементы
 * читаются и задаются кодами, в том числе строкой кодов через запятую.
 */
public class BGControlPanelListSelect extends JPanel {

    private final BGUList<BGUListItem> list = new BGUList<>();
    /**
     * Коды отмеченных элементов. Хранятся отдельно от списка: отметки переживают загрузку
     * элементов после setListValues и фильтр списка, скрывающий часть элементов.
     */
    private final Set<Integer> checked = new TreeSet<>();

    public BGControlPanelListSelect() {
        this( 8 );
    }

    /**
     * @param rows видимое число строк списка
     */
    public BGControlPanelListSelect( int rows ) {
        super( new BorderLayout() );
        list.setVisibleRowCount( rows );
        list.setCellRenderer( new CheckRenderer() );
        list.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                // locationToIndex returns the nearest cell even for a click below the last row.
                // The bounds check counts only clicks on a cell itself, and only with the left
                // button on an enabled list.
                int index = list.locationToIndex( e.getPoint() );
                Rectangle bounds = index < 0 ? null : list.getCellBounds( index, index );
                if( SwingUtilities.isLeftMouseButton( e ) && list.isEnabled() && bounds != null && bounds.contains( e.getPoint() ) ) {
                    toggle( list.getModel().getElementAt( index ) );
                }
            }
        } );
        add( new JScrollPane( list ), BorderLayout.CENTER );
    }

    /**
     * Список не сжимается меньше своих видимых строк и названий.
     */
    @Override
    public Dimension getMinimumSize() {
        // Unless a minimum size was set explicitly, the preferred size is used, so layouts do not
        // shrink the list.
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    public BGUList<BGUListItem> getList() {
        return list;
    }

    /**
     * Коды отмеченных элементов по возрастанию.
     */
    public List<Integer> getSelectedIds() {
        // A copy: changing the returned list does not change the checks.
        return new ArrayList<>( checked );
    }

    /**
     * Коды отмеченных элементов через запятую, например "1,3,7"; ничего не отмечено - "".
     */
    public String getListValues() {
        return Utils.toString( getSelectedIds() );
    }

    /**
     * Отмечает элементы с кодами из строки через запятую, остальные флажки снимает.
     */
    public void setListValues( String values ) {
        // Replaces rather than merges. Codes with no matching list element are kept and are still
        // returned by getSelectedIds.
        checked.clear();
        checked.addAll( Utils.toIntegerList( values ) );
        list.repaint();
    }

    private void toggle( BGUListItem item ) {
        // remove returns false when the code was not checked, and then it is added; one call
        // either way.
        if( !checked.remove( item.getId() ) ) {
            checked.add( item.getId() );
        }
        list.repaint();
    }

    /**
     * Строка списка - флажок с названием элемента.
     */
    private class CheckRenderer extends JCheckBox implements ListCellRenderer<BGUListItem> {

        @Override
        public Component getListCellRendererComponent( JList<? extends BGUListItem> source, BGUListItem item, int index,
                                                       boolean isSelected, boolean cellHasFocus ) {
            // A null item is drawn as an empty, unchecked row.
            setText( item == null ? "" : item.getTitle() );
            setSelected( item != null && checked.contains( item.getId() ) );
            setEnabled( source.isEnabled() );
            setFont( source.getFont() );
            setBackground( isSelected ? source.getSelectionBackground() : source.getBackground() );
            setForeground( isSelected ? source.getSelectionForeground() : source.getForeground() );
            // Opaque, so the selection background set above is actually painted.
            setOpaque( true );
            return this;
        }
    }
}
