package ru.seltevo.common.client;

import java.util.List;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.function.ThrowingSupplier;

/**
 * Выпадающий список, который перезагружает элементы из поставщика данных.
 */
public class BGUComboBoxRefresh<T> extends BGUComboBox<T> {

    private ThrowingSupplier<List<T>> supplier;

    public BGUComboBoxRefresh() {
        super();
    }

    public void setSupplier( ThrowingSupplier<List<T>> supplier ) {
        this.supplier = supplier;
    }

    /**
     * Загружает элементы из поставщика и возвращает их; прежний выбор сохраняется, если элемент
     * остался в списке. При ошибке она показывается, а элементы остаются прежними.
     */
    public List<T> refresh() {
        // With no supplier, the current items are returned unchanged.
        if( supplier == null ) {
            return getData();
        }
        try {
            List<T> data = supplier.get();
            // The selection is read first, because setData replaces the model and selects the
            // first non-separator.
            T selected = getSelectedItem();
            setData( data );
            // contains uses equals, so an equal element in the new data counts as the old
            // selection.
            if( selected != null && getData().contains( selected ) ) {
                setSelectedItem( selected );
            }
            return getData();
        }
        catch( Exception e ) {
            // setData is not reached when the supplier throws, so the old items and selection
            // stay.
            ClientUtils.showErrorMessageDialog( e );
            return getData();
        }
    }
}
