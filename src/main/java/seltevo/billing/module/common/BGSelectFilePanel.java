package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Выбор файла: поле с именем выбранного файла и кнопка, открывающая диалог. После выбора
 * посылается событие свойства "fileSelected" с выбранным File.
 */
public class BGSelectFilePanel extends JPanel {

    /** Каталог последнего выбора, общий для всех панелей. */
    private static File lastDirectory;

    private final JTextField fileField = new JTextField( 20 );
    private final JButton button = new JButton( "..." );
    private File selectedFile;
    private String dialogTitle = "Выбор файла";
    private BGFileFilter fileFilter;
    private boolean showPath;

    public BGSelectFilePanel() {
        super( new BorderLayout( 3, 0 ) );
        fileField.setEditable( false );
        button.setMargin( new Insets( 0, 6, 0, 6 ) );
        button.setToolTipText( "Выбрать файл" );
        button.addActionListener( e -> chooseFile() );
        add( fileField, BorderLayout.CENTER );
        add( button, BorderLayout.EAST );
    }

    /**
     * Выбранный файл или null.
     */
    public File getSelectedFile() {
        return selectedFile;
    }

    public void setDialogTitle( String dialogTitle ) {
        this.dialogTitle = dialogTitle;
    }

    /**
     * Показывать в поле полный путь (true) или только имя файла (false).
     */
    public void setShowPath( boolean showPath ) {
        // The field is refreshed at once for a file already chosen.
        this.showPath = showPath;
        updateField();
    }

    public void setFileFieldBackground( Color color ) {
        fileField.setBackground( color );
    }

    /**
     * В диалоге предлагаются файлы с расширением extension.
     */
    public void setFileFilter( String extension, String description ) {
        // Takes effect the next time the dialog is opened.
        fileFilter = new BGFileFilter( extension, description );
    }

    private void chooseFile() {
        // The dialog starts in the folder of the current file. Otherwise it uses the last folder
        // chosen through any panel, and when that is null it falls back to the chooser's default
        // folder.
        JFileChooser chooser = new JFileChooser( selectedFile != null ? selectedFile.getParentFile() : lastDirectory );
        chooser.setDialogTitle( dialogTitle );
        if( fileFilter != null ) {
            // The filter is added to the list and made active. The chooser's "all files" option is
            // still offered.
            chooser.addChoosableFileFilter( fileFilter );
            chooser.setFileFilter( fileFilter );
        }
        if( selectedFile != null ) {
            chooser.setSelectedFile( selectedFile );
        }
        // On cancel the previous selection stays and no event is fired.
        if( chooser.showDialog( this, "Выбрать" ) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null ) {
            selectedFile = chooser.getSelectedFile();
            lastDirectory = selectedFile.getParentFile();
            updateField();
            // Старое значение не передаётся, чтобы повторный выбор того же файла тоже дошёл до
            // слушателей.
            firePropertyChange( "fileSelected", null, selectedFile );
        }
    }

    private void updateField() {
        fileField.setText( selectedFile == null ? "" : showPath ? selectedFile.getAbsolutePath() : selectedFile.getName() );
        fileField.setToolTipText( selectedFile == null ? null : selectedFile.getAbsolutePath() );
        // The caret is moved to the end so that the end of a long path stays visible in the field.
        fileField.setCaretPosition( fileField.getText().length() );
    }
}
