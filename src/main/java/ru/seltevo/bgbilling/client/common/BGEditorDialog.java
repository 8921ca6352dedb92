/*
 * Runs a modal edit loop. open calls doDialogPanel once to fill panel, wraps the panel in a
 * BGOptionPane and shows the dialog again and again. The loop ends when the user closes the dialog
 * or picks any option but the first, which calls doCancel, or when doApply returns true, which
 * sets the doApply flag. If doApply returns false or throws, the dialog reopens with the user's
 * input still in place, and an exception is shown first.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGOptionPane;

/**
 * Модальный диалог редактирования объекта data: open() строит panel через doDialogPanel() и
 * показывает её, пока doApply() не вернёт true или пользователь не откажется (тогда doCancel()).
 */
public abstract class BGEditorDialog<T> {

    /**
     * GridBagLayout lets addFieldV stack each label and field in one column.
     */
    protected JPanel panel = new JPanel( new GridBagLayout() );
    protected T data;
    protected String title;
    /**
     * Set only when doApply has returned true; callers read it through isDoApply after open
     * returns.
     */
    protected boolean doApply;

    public BGEditorDialog( String title, T data ) {
        this.title = title;
        this.data = data;
    }

    public abstract void doDialogPanel();

    /**
     * Применяет изменения; true закрывает диалог.
     */
    public abstract boolean doApply() throws Exception;

    public void doCancel() {
    }

    /**
     * Called after doDialogPanel, so the panel it wraps is already filled.
     */
    protected BGOptionPane getBGOptionPane() {
        return new BGOptionPane( panel, title );
    }

    public void open() {
        doDialogPanel();
        BGOptionPane pane = getBGOptionPane();
        JDialog dialog = pane.getDialog();
        while( true ) {
            // Resetting the value stops the previous pass's choice from being read after the next
            // showing.
            pane.setValue( JOptionPane.UNINITIALIZED_VALUE );
            dialog.setVisible( true );
            // A null value (window closed) or any value that is not the same object as the first
            // option counts as a cancel.
            if( pane.getValue() == null || pane.getValue() != pane.getOptions()[0] ) {
                doCancel();
                break;
            }
            try {
                // Returning false leaves the loop running, so the dialog is shown again.
                if( doApply() ) {
                    doApply = true;
                    break;
                }
            }
            catch( Exception e ) {
                ClientUtils.showErrorMessageDialog( e );
            }
        }
        dialog.dispose();
    }

    public boolean isDoApply() {
        return doApply;
    }

    public T getData() {
        return data;
    }

    /**
     * Добавляет в panel подпись и под ней поле.
     */
    protected void addFieldV( String label, JComponent field ) {
        // RELATIVE as the row places each component below the last one in column 0; the label
        // keeps its natural width, while the field below fills the row horizontally.
        panel.add( new JLabel( label ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        panel.add( field, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 0, 5 ), 0, 0 ) );
    }
}
