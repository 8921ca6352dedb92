package seltevo.billing.module.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Редактируемый список с поиском. Набор текста сообщается событиями свойств:
 * "fillText" (новое значение - набранный текст, когда в нём не меньше minSearchLength символов;
 * слушатель заполняет список, обычно после initPopup), "resetAllText" (поле очищено) и
 * "textEntered" (нажат Enter). После заполнения набранный текст остаётся в поле, а список
 * раскрывается.
 */
public class BGComboBoxWithSearch extends JComboBox<ComboBoxItem> {

    private final int minSearchLength;
    private final JTextField editorField;
    private String lastText = "";
    /**
     * True while "fillText" listeners run. initPopup called from inside them skips its own
     * deferred show, because textTyped shows the list afterwards.
     */
    private boolean filling;

    /**
     * @param minSearchLength сколько символов нужно набрать, чтобы запросить заполнение списка
     */
    public BGComboBoxWithSearch( int minSearchLength ) {
        // SearchModel stops items added during a fill from being selected automatically and
        // overwriting the typed text.
        super( new SearchModel() );
        this.minSearchLength = minSearchLength;
        SearchEditor searchEditor = new SearchEditor();
        setEditor( searchEditor );
        editorField = (JTextField)searchEditor.getEditorComponent();
        // keyReleased, so the field text already includes the typed character.
        editorField.addKeyListener( new KeyAdapter() {
            @Override
            public void keyReleased( KeyEvent e ) {
                textTyped( e );
            }
        } );
    }

    /**
     * Очищает список перед заполнением и оставляет в поле text; раскрывает список, когда он
     * будет заполнен.
     */
    public void initPopup( String text ) {
        // Removing items can change the field text; it is restored later from text.
        removeAllItems();
        lastText = text;
        // Outside a fill, for example when a listener fills the list later, showing waits until
        // the current event finishes adding items.
        if( !filling ) {
            SwingUtilities.invokeLater( () -> {
                restoreText( text );
                showList();
            } );
        }
    }

    /**
     * Код выбранного элемента строкой; пустая строка, если элемент не выбран или набран вручную.
     */
    public String getSelectedId() {
        Object item = getSelectedItem();
        Object id = item instanceof ComboBoxItem ? ((ComboBoxItem)item).getObject() : null;
        return id == null ? "" : String.valueOf( id );
    }

    /**
     * Очищает поле, список и выбор.
     */
    public void resetTextFromEditor() {
        removeAllItems();
        setSelectedItem( null );
        lastText = "";
        editorField.setText( "" );
    }

    private void textTyped( KeyEvent e ) {
        if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
            firePropertyChange( "textEntered", null, editorField.getText() );
            return;
        }
        // Navigation keys, Esc, Tab and keys with no character, such as Shift alone, do not start
        // a search.
        if( e.isActionKey() || e.getKeyChar() == KeyEvent.CHAR_UNDEFINED || e.getKeyCode() == KeyEvent.VK_ESCAPE
            || e.getKeyCode() == KeyEvent.VK_TAB ) {
            return;
        }
        String text = editorField.getText();
        // A key that left the text unchanged fires nothing.
        if( text.equals( lastText ) ) {
            return;
        }
        lastText = text;
        // Emptying the field fires "resetAllText". If minSearchLength is 0 or less, "fillText" is
        // also fired with the empty text.
        if( text.isEmpty() ) {
            setSelectedItem( null );
            firePropertyChange( "resetAllText", null, text );
        }
        if( text.length() >= minSearchLength ) {
            // Reset in finally, so an exception from a listener does not leave initPopup unable to
            // show the list.
            filling = true;
            try {
                firePropertyChange( "fillText", null, text );
            }
            finally {
                filling = false;
            }
            restoreText( text );
            SwingUtilities.invokeLater( this::showList );
        }
    }

    /**
     * Заполнение списка меняет текст в поле; набранный текст возвращается.
     */
    private void restoreText( String text ) {
        if( !editorField.getText().equals( text ) ) {
            editorField.setText( text );
        }
    }

    /**
     * Раскрывает список заново, чтобы его размер соответствовал новым элементам.
     */
    private void showList() {
        if( isShowing() ) {
            // Hiding and showing again resizes the popup to the new items; an empty list stays
            // closed.
            setPopupVisible( false );
            if( getItemCount() > 0 ) {
                setPopupVisible( true );
            }
        }
    }

    /**
     * Модель, которая не выбирает первый добавленный элемент сама.
     */
    private static class SearchModel extends DefaultComboBoxModel<ComboBoxItem> {

        @Override
        public void addElement( ComboBoxItem item ) {
            // DefaultComboBoxModel.addElement selects the first element added to an empty model;
            // insertElementAt does not.
            insertElementAt( item, getSize() );
        }
    }

    /**
     * Редактор, который возвращает элемент списка с набранным названием (без учёта регистра),
     * а для другого текста - элемент без кода с этим текстом.
     */
    private class SearchEditor extends BasicComboBoxEditor {

        private ComboBoxItem typedItem;

        @Override
        public Object getItem() {
            String text = editor.getText();
            if( text.isEmpty() ) {
                return null;
            }
            Object selected = getSelectedItem();
            // Case is ignored, so typing "abc" returns the item titled "ABC".
            if( selected != null && text.equalsIgnoreCase( selected.toString() ) ) {
                return selected;
            }
            for( int i = 0; i < getItemCount(); i++ ) {
                if( text.equalsIgnoreCase( String.valueOf( getItemAt( i ) ) ) ) {
                    return getItemAt( i );
                }
            }
            // The item is reused while the text is unchanged, so repeated calls return the same
            // object. Its code is "", so getSelectedId gives "" for it.
            if( typedItem == null || !text.equals( typedItem.toString() ) ) {
                typedItem = new ComboBoxItem( "", text );
            }
            return typedItem;
        }
    }
}
