package ru.seltevo.common.client;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.BGClient;

/**
 * Модальный диалог вокруг панели с кнопками "OK" и "Отмена" (или своими кнопками); первая
 * кнопка подтверждает, всё остальное, включая закрытие окна, вызывает doCancel().
 */
public class BGOptionPane extends JOptionPane {

    private final String title;
    private JDialog dialog;

    public BGOptionPane( JComponent panel, String title ) {
        this( panel, title, new JButton[] { new JButton( "OK" ), new JButton( "Отмена" ) } );
    }

    public BGOptionPane( JComponent panel, String title, JButton[] options ) {
        super( panel, PLAIN_MESSAGE, DEFAULT_OPTION, null, options, options[0] );
        this.title = title;
        for( JButton button : options ) {
            // JOptionPane does not react to clicks on button components passed as options. Each
            // button therefore sets itself as the value, which also closes the dialog made by
            // createDialog.
            button.addActionListener( e -> setValue( button ) );
        }
        addPropertyChangeListener( VALUE_PROPERTY, e -> {
            // UNINITIALIZED_VALUE is set when the dialog is shown and is not a choice. Closing the
            // window sets null, which counts as cancel. The check compares by reference to the
            // first button.
            if( e.getNewValue() != UNINITIALIZED_VALUE && e.getNewValue() != getOptions()[0] ) {
                doCancel();
            }
        } );
    }

    /**
     * Окно диалога, создаётся при первом обращении.
     */
    public JDialog getDialog() {
        if( dialog == null ) {
            // Created once and reused, so the title is fixed at construction.
            dialog = createDialog( BGClient.getFrame(), title );
            dialog.setResizable( true );
        }
        return dialog;
    }

    protected void doCancel() {
    }
}
