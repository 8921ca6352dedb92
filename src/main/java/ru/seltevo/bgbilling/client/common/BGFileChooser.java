package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Выбор файла, открывающийся в каталоге, выбранном в прошлый раз.
 */
public class BGFileChooser extends JFileChooser {

    /** Каталог последнего подтверждённого выбора за время работы клиента. */
    private static File lastDirectory;

    private final Component parent;

    public BGFileChooser( Component parent ) {
        // null at first, which makes JFileChooser open in the user's default directory.
        super( lastDirectory );
        this.parent = parent;
    }

    /**
     * Диалог сохранения поверх компонента, переданного в конструктор.
     */
    public int showSaveDialog() {
        return showSaveDialog( parent );
    }

    @Override
    public int showDialog( Component parent, String approveButtonText ) {
        // showOpenDialog and showSaveDialog also end up here.
        int result = super.showDialog( parent, approveButtonText );
        // Only a confirmed choice is remembered; a cancel keeps the previous directory for every
        // chooser.
        if( result == APPROVE_OPTION ) {
            lastDirectory = getCurrentDirectory();
        }
        return result;
    }
}
