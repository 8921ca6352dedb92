package seltevo.billing.module.common;

import javax.swing.JComboBox;

/**
 * Выпадающий список с выбором элемента по коду.
 */
public class BGComboBox<T> extends JComboBox<T> {

    public BGComboBox() {
        super();
    }

    /**
     * Выбирает элемент ComboBoxItem с кодом id; если такого нет, выбор не меняется.
     */
    public void setSelectedId( String id ) {
        for( int i = 0; i < getItemCount(); i++ ) {
            T item = getItemAt( i );
            // Compares the string form of the item's object, so code 5 matches "5". Entries that
            // are not ComboBoxItem are skipped, and the first match wins.
            if( item instanceof ComboBoxItem && String.valueOf( ((ComboBoxItem)item).getObject() ).equals( id ) ) {
                setSelectedIndex( i );
                return;
            }
        }
    }
}
