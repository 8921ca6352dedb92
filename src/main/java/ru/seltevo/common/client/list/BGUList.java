/*
 * A list that keeps its full data in `data` and shows a filtered copy in the model, which
 * `applyFilter` rebuilds. Typed characters grow the filter string, Backspace and Escape shrink or
 * clear it, and each change refilters while keeping the selected items that are still visible.
 * Matching uses the text the current renderer shows, so subclasses with their own renderer filter
 * on what the user sees. `paintComponent` draws the current filter as a badge in the visible
 * top-right corner.
 */
package ru.seltevo.common.client.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Список элементов типа T, заданных через setData. Набор текста в списке фильтрует элементы по
 * подстроке показанного текста (Backspace стирает символ, Escape сбрасывает фильтр); текущий
 * фильтр виден в правом верхнем углу списка. getModel() содержит только видимые элементы.
 */
public class BGUList<T> extends JList<T> {

    /**
     * The list's own copy, so later changes to the caller's list do not reach it.
     */
    private List<T> data = new ArrayList<>();
    /**
     * Stored as typed. Case is ignored only when comparing in `applyFilter`.
     */
    private String filter = "";

    public BGUList() {
        super( new DefaultListModel<>() );
        setCellRenderer( new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected,
                                                           boolean cellHasFocus ) {
                // Shows `getGuiTitle()` for GuiTitlable items and passes other values through
                // unchanged.
                Object text = value instanceof GuiTitlable ? ((GuiTitlable)value).getGuiTitle() : value;
                return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
            }
        } );
    }

    @Override
    public DefaultListModel<T> getModel() {
        return (DefaultListModel<T>)super.getModel();
    }

    /**
     * Заменяет элементы списка; выбор сбрасывается, фильтр сохраняется.
     */
    public void setData( List<? extends T> data ) {
        // A null argument gives an empty list.
        this.data = data == null ? new ArrayList<>() : new ArrayList<>( data );
        // The items are new, so the old selection is not carried over.
        applyFilter( false );
    }

    /**
     * Все элементы списка, в том числе скрытые фильтром.
     */
    List<T> getAllData() {
        return data;
    }

    public Optional<T> optSelectedValue() {
        return Optional.ofNullable( getSelectedValue() );
    }

    /**
     * Выбирает элемент, у которого getId() равен id (выбор снимается, если такого нет), и при
     * scroll прокручивает к нему.
     */
    public void setSelectedId( int id, boolean scroll ) {
        DefaultListModel<T> model = getModel();
        for( int i = 0; i < model.getSize(); i++ ) {
            // Only visible model rows are searched, so an item hidden by the filter is not found
            // and the selection is cleared. `idOf` throws for an item without a numeric `getId`.
            if( idOf( model.getElementAt( i ) ) == id ) {
                setSelectedIndex( i );
                if( scroll ) {
                    ensureIndexIsVisible( i );
                }
                return;
            }
        }
        clearSelection();
    }

    /**
     * Сбрасывает фильтр: снова видны все элементы.
     */
    public void resetFilter() {
        if( !filter.isEmpty() ) {
            filter = "";
            applyFilter( true );
        }
    }

    /**
     * Код элемента - результат его метода getId().
     */
    static int idOf( Object item ) {
        try {
            // `getMethod` finds only public methods, inherited ones included. Any Number result is
            // narrowed with `intValue`.
            Method method = item.getClass().getMethod( "getId" );
            method.setAccessible( true );
            return ((Number)method.invoke( item )).intValue();
        }
        catch( ReflectiveOperationException | ClassCastException e ) {
            throw new IllegalArgumentException( "У элемента " + item.getClass().getName() + " нет числового getId()", e );
        }
    }

    /**
     * Текст элемента так, как его показывает список.
     */
    private String textOf( T item ) {
        // The renderer is asked with index -1 and no selection just to read its text. A renderer
        // that does not return a JLabel falls back to the title or `toString`.
        Component component = getCellRenderer().getListCellRendererComponent( this, item, -1, false, false );
        if( component instanceof JLabel ) {
            return ((JLabel)component).getText();
        }
        return item instanceof GuiTitlable ? ((GuiTitlable)item).getGuiTitle() : String.valueOf( item );
    }

    private void applyFilter( boolean keepSelection ) {
        // For example, with "Moscow" selected, typing "mo" keeps it selected, and typing "x" hides
        // it and drops it from the selection.
        List<T> selected = keepSelection ? getSelectedValuesList() : List.of();
        String lower = filter.toLowerCase();
        List<T> visible = new ArrayList<>();
        for( T item : data ) {
            // An empty filter shows every item without calling the renderer.
            if( lower.isEmpty() ) {
                visible.add( item );
                continue;
            }
            String text = textOf( item );
            if( text != null && text.toLowerCase().contains( lower ) ) {
                visible.add( item );
            }
        }
        DefaultListModel<T> model = getModel();
        // The selection is cleared before the rows go, so the restored selection points at new
        // indexes, not stale ones.
        clearSelection();
        model.clear();
        model.addAll( visible );
        for( T item : selected ) {
            // `indexOf` uses equals and finds the first equal item.
            int index = model.indexOf( item );
            if( index >= 0 ) {
                addSelectionInterval( index, index );
            }
        }
        repaint();
    }

    @Override
    protected void processKeyEvent( KeyEvent e ) {
        if( e.getID() == KeyEvent.KEY_TYPED && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown() ) {
            char c = e.getKeyChar();
            if( c == '\b' || c == KeyEvent.VK_ESCAPE ) {
                if( !filter.isEmpty() ) {
                    // Backspace turns "abc" into "ab", and Escape clears it to "". With an empty
                    // filter both keys fall through to normal JList handling.
                    filter = c == '\b' ? filter.substring( 0, filter.length() - 1 ) : "";
                    applyFilter( true );
                    e.consume();
                    return;
                }
            }
            else if( !Character.isISOControl( c ) && c != KeyEvent.CHAR_UNDEFINED ) {
                filter += c;
                applyFilter( true );
                e.consume();
                return;
            }
        }
        super.processKeyEvent( e );
    }

    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        if( !filter.isEmpty() ) {
            String text = "Фильтр: " + filter;
            FontMetrics metrics = g.getFontMetrics();
            Rectangle visible = getVisibleRect();
            // For example, text 60 pixels wide gives a 68-pixel box, placed 2 pixels inside the
            // right edge. The box uses the visible rectangle, so it stays in the corner when the
            // list is scrolled.
            int width = metrics.stringWidth( text ) + 8;
            int height = metrics.getHeight() + 2;
            int x = visible.x + visible.width - width - 2;
            int y = visible.y + 2;
            // Uses the look and feel's tooltip colour, or yellow when none is defined.
            Color background = UIManager.getColor( "ToolTip.background" );
            g.setColor( background != null ? background : Color.YELLOW );
            g.fillRect( x, y, width, height );
            g.setColor( Color.GRAY );
            g.drawRect( x, y, width - 1, height - 1 );
            g.setColor( getForeground() );
            g.drawString( text, x + 4, y + 1 + metrics.getAscent() );
        }
    }
}
