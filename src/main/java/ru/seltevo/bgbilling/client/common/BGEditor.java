package ru.seltevo.bgbilling.client.common;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Редактор из нескольких форм, показываемых по одной. Форма открывает и закрывает редактор через
 * performActionOpen()/performActionClose(); редактор сообщает об этом свойствами "edit" (идёт ли
 * редактирование) и "show" (имя показанной формы). Без формы по умолчанию закрытый редактор
 * скрыт, с ней - показывает её.
 */
public class BGEditor extends JPanel {

    private final CardLayout layout = new CardLayout();
    private final String defaultFormName;
    private final Map<Component, String> forms = new HashMap<>();
    private final Map<String, List<ActionListener>> listeners = new HashMap<>();
    private boolean edit;

    public BGEditor() {
        this( null );
    }

    public BGEditor( String defaultFormName ) {
        this.defaultFormName = defaultFormName;
        setLayout( layout );
    }

    public void addForm( JComponent form ) {
        addForm( form, form.getName() );
    }

    public void addForm( JComponent form, String name ) {
        forms.put( form, name );
        add( form, name );
        if( name != null && name.equals( defaultFormName ) ) {
            layout.show( this, name );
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
        for( Component form : forms.keySet() ) {
            if( form instanceof AbstractBGUPanel ) {
                AbstractBGUPanel panel = (AbstractBGUPanel)form;
                panel.init();
                if( panel.getActionMap().get( command ) != null ) {
                    panel.performAction( command );
                    return;
                }
            }
        }
    }

    void openForm( Component form ) {
        String name = forms.get( form );
        layout.show( this, name );
        setVisible( true );
        setEdit( true );
        firePropertyChange( "show", null, name );
    }

    void closeForm() {
        if( defaultFormName != null ) {
            layout.show( this, defaultFormName );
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
