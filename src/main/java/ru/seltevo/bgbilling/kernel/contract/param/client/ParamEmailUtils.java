package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.regex.Pattern;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Проверка таблицы адресов e-mail.
 */
public final class ParamEmailUtils {

    private static final Pattern EMAIL = Pattern.compile( "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" );

    private ParamEmailUtils() {
    }

    /**
     * Все непустые адреса таблицы (первый столбец) - адреса e-mail; иначе показывает ошибку,
     * выбирает строку с неверным адресом и возвращает false.
     */
    public static boolean inspectionEmail( BGUTable table ) {
        // открытая правка ячейки принимается до проверки
        table.stopEditing();
        // Rows are walked in model order, and the first bad address ends the check.
        for( int row = 0; row < table.getModel().getRowCount(); row++ ) {
            Object value = table.getModel().getValueAt( row, 0 );
            // Surrounding spaces are trimmed first. Null and blank addresses count as empty and
            // are never matched.
            String email = value == null ? "" : value.toString().trim();
            if( !email.isEmpty() && !EMAIL.matcher( email ).matches() ) {
                // The selection model works in view rows, so the model row is converted for sorted
                // or filtered tables.
                int viewRow = table.convertRowIndexToView( row );
                table.getSelectionModel().setSelectionInterval( viewRow, viewRow );
                ClientUtils.showErrorMessageDialog( "Неверный адрес e-mail: " + email );
                return false;
            }
        }
        return true;
    }
}
