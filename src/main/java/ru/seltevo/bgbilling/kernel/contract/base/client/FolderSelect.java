package ru.seltevo.bgbilling.kernel.contract.base.client;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.BGClient;
import seltevo.billing.module.common.ComboBoxItem;

/**
 * Выбор папки архива: модальный диалог со списком папок.
 */
public class FolderSelect {

    private final JComboBox<ComboBoxItem> folders;

    public FolderSelect( JComboBox<ComboBoxItem> folders ) {
        this.folders = folders;
    }

    /**
     * Показывает диалог; выбранная папка (её значение строкой) или пустая строка, если выбор
     * отменён или папок нет.
     */
    public String getFolder() {
        // With an empty list the user gets a message, and "" is returned without showing the
        // selection dialog.
        if( folders.getItemCount() == 0 ) {
            JOptionPane.showMessageDialog( BGClient.getFrame(), "В архиве нет папок", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
            return "";
        }
        // The same combo box is placed in the dialog each time, so the last chosen folder is
        // preselected on the next call.
        int result = JOptionPane.showConfirmDialog( BGClient.getFrame(), new Object[] { "Папка архива:", folders }, "Выбор папки",
                                                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
        ComboBoxItem item = (ComboBoxItem)folders.getSelectedItem();
        // Cancel, closing the dialog, or no selection all return "".
        return result == JOptionPane.OK_OPTION && item != null ? String.valueOf( item.getObject() ) : "";
    }
}
