/*
 * Swing panel that lists dynamic-code classes matching ifaceName and superclassName through
 * DynamicCodeService, and lets the user create a class from a server template and edit its source.
 * The filter names must be set through their setters before refresh runs, because refresh and
 * new_class send them to the service as they stand. new_class reads the name stored in
 * newNameClass, which the button, the empty-area double-click dialog or a caller fills in first.
 * SourceEditor holds one class's text and saves it through the service, which refuses text that
 * does not compile.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import seltevo.billing.module.common.BGTextArea;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Utils;

/**
 * Выбор класса динамического кода, который реализует заданный интерфейс и наследует заданный
 * класс. Двойной щелчок по классу открывает его исходный текст, по пустому месту списка - создаёт
 * новый класс; с setNewClass(true) под списком есть и поле для имени нового класса.
 */
public class DynamicClassChooser extends BGUPanel {

    /**
     * Holds the names the service returned, plus any name that setSelectedItem added although the
     * service did not list it.
     */
    private final DefaultListModel<String> classModel = new DefaultListModel<>();
    private final JList<String> classNamesList = new JList<>( classModel );
    private final JPanel newClassPanel = new JPanel( new GridBagLayout() );
    private final JTextField newClassField = new JTextField( 30 );
    private final JButton newClassButton = new JButton( "Создать..." );

    private String ifaceName;
    private String superclassName;
    /**
     * Raw text that may be untrimmed; new_class trims it and rejects a blank value.
     */
    private String newNameClass;

    /**
     * @param newClass показывать поле для имени нового класса
     * @param selectionMode режим выбора в списке классов (ListSelectionModel)
     */
    public DynamicClassChooser( boolean newClass, int selectionMode ) {
        super( new GridBagLayout() );
        classNamesList.setSelectionMode( selectionMode );
        setNewClass( newClass );
    }

    @Override
    protected void jbInit() {
        classNamesList.addMouseListener( new MouseAdapter() {

            @Override
            public void mouseClicked( MouseEvent e ) {
                if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) && classNamesList.isEnabled() ) {
                    int index = classNamesList.locationToIndex( e.getPoint() );
                    // locationToIndex returns the nearest cell even for a point below the last
                    // item, so the bounds test tells a hit on an item from a hit on empty space.
                    // With three items, a click under the third gives index 2 but falls outside
                    // its bounds, so it opens the new-class dialog.
                    if( index >= 0 && classNamesList.getCellBounds( index, index ).contains( e.getPoint() ) ) {
                        performAction( "edit_class" );
                    }
                    else {
                        String name = JOptionPane.showInputDialog( BGClient.getFrame(), "Имя нового класса:", "Новый класс", JOptionPane.PLAIN_MESSAGE );
                        // Null means the dialog was cancelled; an empty answer still goes on and
                        // is rejected by new_class.
                        if( name != null ) {
                            setNewNameClass( name );
                            performAction( "new_class" );
                        }
                    }
                }
            }
        } );
        newClassButton.addActionListener( e -> {
            // The field text is passed on unchecked; validation happens in new_class.
            setNewNameClass( newClassField.getText() );
            performAction( "new_class" );
        } );

        newClassPanel.add( newClassField, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                                  GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        newClassPanel.add( newClassButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                                   GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        // The list takes all spare space. The new-class row sits below it with a 5-pixel gap, its
        // field stretching and its button keeping its size.
        add( new JScrollPane( classNamesList ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                                        GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( newClassPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( this, e -> {
            // The selection is kept across the reload; if that class is no longer listed,
            // setSelectedItem puts its name back into the list.
            String selected = getSelectedClass();
            classModel.clear();
            classModel.addAll( getService().dynamicClassList( ifaceName, superclassName ) );
            setSelectedItem( selected );
        } );

        new BGDefaultAction( this, "new_class", "Создать класс", e -> {
            if( Utils.isBlankString( newNameClass ) ) {
                throw new BGMessageException( "Введите название класса!" );
            }
            // The server also checks that the name is a valid Java name and is not already taken,
            // and throws otherwise.
            getService().dynamicClassCreate( newNameClass.trim(), ifaceName, superclassName );
            classModel.clear();
            classModel.addAll( getService().dynamicClassList( ifaceName, superclassName ) );
            // Selecting after the reload scrolls to the new class, and adds it if the service did
            // not list it.
            setSelectedItem( newNameClass.trim() );
        } );

        new BGDefaultAction( this, "edit_class", "Исходный текст", e -> {
            String className = getSelectedClass();
            if( className != null ) {
                // The source is fetched before the dialog opens, so a class the server does not
                // hold as dynamic code fails here.
                new SourceEditor( className, getService().dynamicCodeGet( className ) ).open();
            }
        } );
    }

    private DynamicCodeService getService() {
        // The port is looked up from the context on every call.
        return getContext().getPort( DynamicCodeService.class );
    }

    /**
     * Показывать ли поле для имени нового класса.
     */
    public void setNewClass( boolean newClass ) {
        newClassPanel.setVisible( newClass );
    }

    /**
     * Имя класса, который создаст действие "new_class".
     */
    public void setNewNameClass( String newNameClass ) {
        this.newNameClass = newNameClass;
    }

    public void setIfaceName( String ifaceName ) {
        this.ifaceName = ifaceName;
    }

    public void setSuperclassName( String superclassName ) {
        this.superclassName = superclassName;
    }

    public JList<String> getClassNamesList() {
        return classNamesList;
    }

    /**
     * Выбранный класс, либо null.
     */
    public String getSelectedClass() {
        return classNamesList.getSelectedValue();
    }

    /**
     * Выбирает класс className; класс не из списка (например, удалённый) добавляется в список, null
     * снимает выбор.
     */
    public void setSelectedItem( String className ) {
        if( className == null ) {
            classNamesList.clearSelection();
            return;
        }
        if( !classModel.contains( className ) ) {
            classModel.addElement( className );
        }
        // true scrolls the list so that the item is visible.
        classNamesList.setSelectedValue( className, true );
    }

    public void setSelectedIndex( int index ) {
        // An index past the end clears the selection instead of keeping the old one.
        if( index < classModel.getSize() ) {
            classNamesList.setSelectedIndex( index );
        }
        else {
            classNamesList.clearSelection();
        }
    }

    public void clearSelection() {
        classNamesList.clearSelection();
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        classNamesList.setEnabled( enabled );
        // The field stays enabled but becomes read-only.
        newClassField.setEditable( enabled );
        newClassButton.setEnabled( enabled );
    }

    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        // The tip is copied to the list, which covers most of the panel, so it shows over the list
        // too.
        classNamesList.setToolTipText( text );
    }

    /**
     * Исходный текст класса; сохраняется, только если компилируется.
     */
    private class SourceEditor extends BGEditorDialog<String> {

        private final String className;
        private final BGTextArea sourceArea = new BGTextArea( 30, 100 );

        SourceEditor( String className, String source ) {
            super( "Класс " + className, source );
            this.className = className;
        }

        @Override
        public void doDialogPanel() {
            sourceArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, sourceArea.getFont().getSize() ) );
            sourceArea.setTabSize( 4 );
            sourceArea.setText( data );
            // The caret is moved to the start so the view opens at the top of the text.
            sourceArea.setCaretPosition( 0 );
            panel.add( new JScrollPane( sourceArea ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                                              GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        }

        @Override
        public boolean doApply() throws Exception {
            // If the service rejects the text, its exception is thrown before data is touched, so
            // data keeps the last saved text.
            getService().dynamicCodeUpdate( className, sourceArea.getText() );
            data = sourceArea.getText();
            return true;
        }
    }
}
