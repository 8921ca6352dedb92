package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Id;

/**
 * Выпадающий список элементов типа T. Элементы задаются списком (setData); getSelectedItem()
 * возвращает T. Разделители (Separator) рисуются линией с необязательной подписью и не
 * выбираются: выбор переходит на соседний элемент.
 */
public class BGUComboBox<T> extends JComboBox<T> {

    /**
     * Невыбираемый разделитель с подписью title (пустая подпись - просто линия).
     */
    public static class Separator extends KeyValue {
        public Separator( String title ) {
            // The key is always null. A separator is recognised by its type, never by its key.
            super( null, title );
        }
    }

    /**
     * Разделитель-линия без подписи.
     */
    public static final Separator SEPARATOR2 = new Separator( "" );

    public BGUComboBox() {
        super();
        setRenderer( new Renderer() );
    }

    /**
     * Тесному окну список может уступить ширину сверх 120 точек: длинный элемент виден в нём не
     * целиком.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();
        // The cap applies only while no explicit minimum is set. A natural width of 300 becomes
        // 120, and a width of 80 stays 80.
        return isMinimumSizeSet() ? size : new Dimension( Math.min( size.width, 120 ), size.height );
    }

    /**
     * Заменяет элементы списка; выбирается первый элемент, не являющийся разделителем.
     */
    public void setData( List<? extends T> data ) {
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        if( data != null ) {
            // A null list gives an empty model with nothing selected.
            model.addAll( data );
        }
        // If every element is a separator, no element is chosen here.
        for( int i = 0; i < model.getSize(); i++ ) {
            if( !(model.getElementAt( i ) instanceof Separator) ) {
                model.setSelectedItem( model.getElementAt( i ) );
                break;
            }
        }
        setModel( model );
    }

    /**
     * Элементы списка в порядке показа.
     */
    public List<T> getData() {
        List<T> result = new ArrayList<>();
        for( int i = 0; i < getItemCount(); i++ ) {
            result.add( getItemAt( i ) );
        }
        return result;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public T getSelectedItem() {
        return (T)super.getSelectedItem();
    }

    /**
     * Вместо разделителя выбирается ближайший элемент в направлении перемещения выбора; код
     * (Integer) выбирает элемент Id с этим кодом.
     */
    @Override
    public void setSelectedItem( Object item ) {
        // The loop condition ends the search at the first match, because item then stops being an
        // Integer. If no Id has the code, the Integer itself is passed on, and JComboBox leaves
        // the selection unchanged.
        for( int i = 0; item instanceof Integer && i < getItemCount(); i++ ) {
            if( getItemAt( i ) instanceof Id element && element.getId() == (Integer)item ) {
                item = element;
            }
        }
        if( item instanceof Separator ) {
            int index = -1;
            for( int i = 0; i < getItemCount() && index < 0; i++ ) {
                // The match is by identity, so a different Separator instance with the same title
                // is not found and index stays -1.
                if( getItemAt( i ) == item ) {
                    index = i;
                }
            }
            // A separator after the current selection means the selection is moving forward, and
            // one before it means backward. Example: [A, sep, B] with A selected and sep at 1
            // gives step +1, so B is chosen.
            int step = index < getSelectedIndex() ? -1 : 1;
            item = selectable( index, step );
            if( item == null ) {
                // At the edge of the list the other direction is tried: with [A, B, sep], moving
                // forward from B finds nothing, so B is chosen backward.
                item = selectable( index, -step );
            }
            if( item == null ) {
                // The selection stays as it was when the separator is not in the list or only
                // separators surround it.
                return;
            }
        }
        super.setSelectedItem( item );
    }

    private T selectable( int from, int step ) {
        // from >= 0 makes a separator that is not in the list (index -1) yield null.
        for( int i = from + step; from >= 0 && i >= 0 && i < getItemCount(); i += step ) {
            if( !(getItemAt( i ) instanceof Separator) ) {
                return getItemAt( i );
            }
        }
        return null;
    }

    /**
     * Показывает getGuiTitle() у GuiTitlable, иначе toString(); разделитель - линией.
     */
    private static class Renderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus ) {
            if( value instanceof Separator ) {
                JPanel panel = new JPanel( new BorderLayout( 5, 0 ) );
                // The panel is transparent and ignores isSelected, so a separator never shows the
                // selection highlight.
                panel.setOpaque( false );
                panel.setBorder( BorderFactory.createEmptyBorder( 3, 2, 3, 2 ) );
                String title = ((Separator)value).getValue();
                if( title != null && !title.isEmpty() ) {
                    JLabel label = new JLabel( title );
                    // A disabled label draws the title greyed out, setting it apart from
                    // selectable items.
                    label.setEnabled( false );
                    panel.add( label, BorderLayout.WEST );
                }
                JPanel line = new JPanel( new BorderLayout() );
                line.setOpaque( false );
                line.add( new JSeparator(), BorderLayout.CENTER );
                panel.add( line, BorderLayout.CENTER );
                return panel;
            }
            Object text = value instanceof GuiTitlable ? ((GuiTitlable)value).getGuiTitle() : value;
            // пустая строка сохраняет высоту строки, когда ничего не выбрано
            return super.getListCellRendererComponent( list, text == null ? " " : text, index, isSelected, cellHasFocus );
        }
    }
}
