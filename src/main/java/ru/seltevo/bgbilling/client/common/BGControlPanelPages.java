package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Переключатель страниц: первая, предыдущая, номер страницы, следующая, последняя и размер
 * страницы. Переход, сделанный пользователем, вызывает событие свойства с именем на "to"
 * ("toFirst", "toPrevious", "toPage", "toNext", "toLast", "toPageSize"), новое значение -
 * номер страницы. Методы set* событий не вызывают. Страницы нумеруются с 1, размер 0 - все
 * записи на одной странице.
 */
public class BGControlPanelPages extends JPanel {

    private static final int DEFAULT_PAGE_SIZE = 25;
    private static final Integer[] PAGE_SIZES = { 25, 50, 100, 200, 500, 1000 };
    /** Наибольшая длина ключа java.util.prefs. */
    private static final int MAX_KEY_LENGTH = Preferences.MAX_KEY_LENGTH;

    private final BGButton first = navigationButton( "<<", "Первая страница", "toFirst" );
    private final BGButton previous = navigationButton( "<", "Предыдущая страница", "toPrevious" );
    private final BGTextField indexField = new BGTextField( 3 );
    private final JLabel countLabel = new JLabel();
    private final BGButton next = navigationButton( ">", "Следующая страница", "toNext" );
    private final BGButton last = navigationButton( ">>", "Последняя страница", "toLast" );
    private final DefaultComboBoxModel<Integer> sizeModel = new DefaultComboBoxModel<>( PAGE_SIZES );
    private final JComboBox<Integer> sizeCombo = new JComboBox<>( sizeModel );

    /**
     * updateView always brings this back into 1..pageCount.
     */
    private int pageIndex = 1;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int pageCount = 1;
    private int recordCount;
    /** Ключ, под которым запоминается размер страницы; null - не запоминать. */
    private String key;
    /** Идёт программное обновление полей, их события не обрабатываются. */
    private boolean updating;

    public BGControlPanelPages() {
        super( new FlowLayout( FlowLayout.RIGHT, 2, 0 ) );

        indexField.setHorizontalAlignment( SwingConstants.CENTER );
        indexField.setToolTipText( "Номер страницы, Enter - перейти" );
        indexField.addActionListener( e -> {
            // The typed number is limited to 1..pageCount. pageIndex is passed to Utils.parseInt
            // as the fallback for text that is not a number.
            int index = Math.max( 1, Math.min( pageCount, Utils.parseInt( indexField.getText().trim(), pageIndex ) ) );
            go( "toPage", index );
        } );

        sizeCombo.setToolTipText( "Записей на странице" );
        sizeCombo.setSelectedItem( pageSize );
        sizeCombo.addActionListener( e -> {
            // Choosing the size that is already current does nothing.
            if( !updating && sizeCombo.getSelectedItem() instanceof Integer size && size != pageSize ) {
                pageSize = size;
                // The size is saved before the event. The view then goes back to page 1, since the
                // old page number may not exist with the new size.
                saveSize();
                updatePageCount();
                go( "toPageSize", 1 );
            }
        } );

        add( first );
        add( previous );
        add( indexField );
        add( countLabel );
        add( next );
        add( last );
        add( sizeCombo );
        updateView();
    }

    /**
     * Запрашиваемая страница: номер и размер.
     */
    public Page getPage() {
        return new Page( pageIndex, pageSize );
    }

    /**
     * Принимает страницу из ответа сервера: номер, размер и число записей.
     */
    public void setPage( Page page ) {
        if( page == null ) {
            return;
        }
        // Values from the server are taken without firing events. An out-of-range index is limited
        // by updateView.
        pageIndex = page.getPageIndex();
        pageSize = page.getPageSize();
        recordCount = page.getRecordCount();
        updatePageCount();
        updateView();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
        updateView();
    }

    public void setPageSize( int pageSize ) {
        this.pageSize = pageSize;
        updatePageCount();
        updateView();
    }

    /**
     * Число страниц, когда оно известно не из числа записей (например, страницы документа).
     */
    public void setPageCount( int pageCount ) {
        // Never less than one page, even for 0 or a negative count.
        this.pageCount = Math.max( 1, pageCount );
        updateView();
    }

    /**
     * Возврат к первой странице без записей.
     */
    public void reset() {
        pageIndex = 1;
        recordCount = 0;
        pageCount = 1;
        updateView();
    }

    /**
     * Ключ, под которым размер страницы запоминается между запусками клиента; восстанавливает
     * размер, запомненный ранее.
     */
    public void setKey( String key ) {
        this.key = key;
        if( key != null ) {
            // The stored size is read, with the current size as the default. setPageSize recounts
            // pages but neither saves the size nor fires an event.
            setPageSize( preferences().getInt( prefKey(), pageSize ) );
        }
    }

    private BGButton navigationButton( String text, String tip, String event ) {
        BGButton button = new BGButton( text );
        button.setToolTipText( tip );
        button.setMargin( new Insets( 1, 3, 1, 3 ) );
        button.setFocusable( false );
        button.addActionListener( e -> {
            // Previous and next can give 0 or pageCount + 1 here; go limits that. At the edges the
            // buttons are disabled anyway.
            int index = switch( event ) {
                case "toFirst" -> 1;
                case "toPrevious" -> pageIndex - 1;
                case "toNext" -> pageIndex + 1;
                default -> pageCount;
            };
            go( event, index );
        } );
        return button;
    }

    /**
     * Переход пользователя: новое значение события - номер страницы.
     */
    private void go( String event, int index ) {
        // Out-of-range requests are limited: with 4 pages, a request for 5 goes to 4 and 0 goes to
        // 1.
        pageIndex = Math.max( 1, Math.min( pageCount, index ) );
        updateView();
        // старое значение null, чтобы событие было и при том же номере
        firePropertyChange( event, null, pageIndex );
    }

    private void updatePageCount() {
        if( pageSize > 0 ) {
            // Rounds up: 101 records at 25 per page give (101 + 24) / 25 = 5 pages. 0 records
            // still give 1 page.
            pageCount = Math.max( 1, (recordCount + pageSize - 1) / pageSize );
        }
        else {
            pageCount = 1;
        }
    }

    private void updateView() {
        pageIndex = Math.max( 1, Math.min( pageCount, pageIndex ) );
        indexField.setText( String.valueOf( pageIndex ) );
        countLabel.setText( "из " + pageCount );
        first.setEnabled( pageIndex > 1 );
        previous.setEnabled( pageIndex > 1 );
        next.setEnabled( pageIndex < pageCount );
        last.setEnabled( pageIndex < pageCount );

        updating = true;
        // A size that is not in the list, for example from the server or the preferences, is added
        // so the combo can show it. The list only grows.
        if( sizeModel.getIndexOf( pageSize ) < 0 ) {
            sizeModel.addElement( pageSize );
        }
        sizeCombo.setSelectedItem( pageSize );
        updating = false;
    }

    private void saveSize() {
        if( key != null ) {
            preferences().putInt( prefKey(), pageSize );
        }
    }

    private Preferences preferences() {
        // A per-user node under this package, with the subnode "pages".
        return Preferences.userNodeForPackage( BGControlPanelPages.class ).node( "pages" );
    }

    private String prefKey() {
        // Keeps the last 80 characters of a longer key, so long keys with the same ending share
        // one stored size.
        return key.length() > MAX_KEY_LENGTH ? key.substring( key.length() - MAX_KEY_LENGTH ) : key;
    }
}
