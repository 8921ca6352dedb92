package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Редактор из нескольких форм, показываемых по одной. Форма открывает и закрывает редактор через
 * performActionOpen()/performActionClose(); редактор сообщает об этом свойствами "edit" (идёт ли
 * редактирование) и "show" (имя показанной формы). Без формы по умолчанию закрытый редактор
 * скрыт, с ней - показывает её. Под открытой формой - кнопки её действия "ok" и "Отмена" (действие
 * формы "close", а если его нет - закрытие редактора).
 */
public class BGEditor extends JPanel {

    private final CardLayout layout = new CardLayout();
    private final JPanel cards = new JPanel( layout );
    private final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    private final JButton okButton = new JButton();
    private AbstractBGUPanel openedForm;
    private final String defaultFormName;
    private final Map<Component, String> forms = new HashMap<>();
    private final Map<String, List<ActionListener>> listeners = new HashMap<>();
    private boolean edit;

    public BGEditor() {
        this( null );
    }

    public BGEditor( String defaultFormName ) {
        this.defaultFormName = defaultFormName;
        setLayout( new BorderLayout() );
        add( cards, BorderLayout.CENTER );
        add( buttons, BorderLayout.SOUTH );
        JButton cancelButton = new JButton( "Отмена" );
        okButton.addActionListener( e -> openedForm.performAction( "ok" ) );
        cancelButton.addActionListener( e -> {
            if( openedForm.getActionMap().get( "close" ) != null ) {
                openedForm.performAction( "close" );
            }
            else {
                closeForm();
            }
        } );
        buttons.add( okButton );
        buttons.add( cancelButton );
        buttons.setVisible( false );
    }

    /**
     * Добавляет форму под её именем (getName()), а без имени - под именем её класса.
     */
    public void addForm( JComponent form ) {
        addForm( form, form.getName() != null ? form.getName() : form.getClass().getName() );
    }

    public void addForm( JComponent form, String name ) {
        forms.put( form, name );
        cards.add( form, name );
        if( name != null && name.equals( defaultFormName ) ) {
            layout.show( cards, name );
        }
    }

    /**
     * Слушатель, вызываемый после выполнения формой действия command.
     */
    public void addActionListener( String command, ActionListener listener ) {
        listeners.computeIfAbsent( command, k -> new ArrayList<>() ).add( listener );
    }

    /**
     * Выполняет действие command у формы, которая его зарегистрировала.
     */
    public void performAction( String command ) {
        AbstractBGUPanel panel = formWithAction( command );
        if( panel != null ) {
            panel.performAction( command );
        }
    }

    /**
     * Форма (или панель, обёрнутая формой), у которой есть действие command; null - такой нет.
     */
    AbstractBGUPanel formWithAction( String command ) {
        for( Component form : forms.keySet() ) {
            AbstractBGUPanel panel = formPanel( form );
            if( panel != null ) {
                panel.init();
                if( panel.getActionMap().get( command ) != null ) {
                    return panel;
                }
            }
        }
        return null;
    }

    private static AbstractBGUPanel formPanel( Component form ) {
        if( form instanceof AbstractBGUPanel ) {
            return (AbstractBGUPanel)form;
        }
        if( form instanceof Container ) {
            for( Component child : ((Container)form).getComponents() ) {
                AbstractBGUPanel panel = formPanel( child );
                if( panel != null ) {
                    return panel;
                }
            }
        }
        return null;
    }

    void openForm( Component form ) {
        Component registered = form;
        while( registered != null && !forms.containsKey( registered ) ) {
            registered = registered.getParent();
        }
        String name = forms.get( registered );
        layout.show( cards, name );
        openedForm = form instanceof AbstractBGUPanel ? (AbstractBGUPanel)form : formPanel( registered );
        Action ok = openedForm == null ? null : openedForm.getActionMap().get( "ok" );
        okButton.setVisible( ok != null );
        okButton.setText( ok == null ? "" : String.valueOf( ok.getValue( Action.NAME ) ) );
        buttons.setVisible( openedForm != null );
        setVisible( true );
        setEdit( true );
        firePropertyChange( "show", null, name );
    }

    void closeForm() {
        buttons.setVisible( false );
        if( defaultFormName != null ) {
            layout.show( cards, defaultFormName );
            firePropertyChange( "show", null, defaultFormName );
        }
        else {
            setVisible( false );
        }
        setEdit( false );
    }

    void fireAction( String command ) {
        for( ActionListener listener : listeners.getOrDefault( command, List.of() ) ) {
            listener.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, command ) );
        }
    }

    private void setEdit( boolean edit ) {
        boolean old = this.edit;
        this.edit = edit;
        firePropertyChange( "edit", old, edit );
    }
}
