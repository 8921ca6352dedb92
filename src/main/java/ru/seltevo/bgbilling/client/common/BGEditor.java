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
import java.util.LinkedHashMap;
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
 * скрыт, с ней - показывает её. Под формой с действием "ok" редактор показывает кнопку этого
 * действия и кнопку "Отмена" (действие формы "close", если оно есть, иначе закрытие формы).
 * Форма может быть обёрткой (например, рамкой) вокруг панели.
 */
public class BGEditor extends JPanel {

    private final CardLayout layout = new CardLayout();
    private final JPanel cards = new JPanel( layout );
    private final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 3 ) );
    private final JButton okButton = new JButton();
    private final String defaultFormName;
    /**
     * Insertion order matters: perform and formWithAction try forms in the order they were added,
     * after the shown one.
     */
    private final Map<Component, String> forms = new LinkedHashMap<>();
    private final Map<String, List<ActionListener>> listeners = new HashMap<>();
    private Component defaultForm;
    private Component current;
    private boolean edit;

    public BGEditor() {
        this( null );
    }

    public BGEditor( String defaultFormName ) {
        this.defaultFormName = defaultFormName;
        setLayout( new BorderLayout() );
        JButton cancelButton = new JButton( "Отмена" );
        // The buttons are visible only when the shown form has an "ok" action, so panelOf(current)
        // is not null when this runs.
        okButton.addActionListener( e -> panelOf( current ).performAction( "ok" ) );
        cancelButton.addActionListener( e -> {
            AbstractBGUPanel panel = panelOf( current );
            if( panel != null && panel.getActionMap().get( "close" ) != null ) {
                panel.performAction( "close" );
            }
            else {
                closeForm();
            }
        } );
        buttons.add( okButton );
        buttons.add( cancelButton );
        // Hidden until showForm shows a form with an "ok" action.
        buttons.setVisible( false );
        add( cards, BorderLayout.CENTER );
        add( buttons, BorderLayout.SOUTH );
    }

    /**
     * Добавляет форму под её именем (getName()), а без имени - под именем её класса.
     */
    public void addForm( JComponent form ) {
        // Unnamed forms of the same class get the same name.
        addForm( form, form.getName() != null ? form.getName() : form.getClass().getName() );
    }

    public void addForm( JComponent form, String name ) {
        forms.put( form, name );
        cards.add( form, name );
        // The default form is matched by name. A later form with that name replaces it.
        if( name != null && name.equals( defaultFormName ) ) {
            defaultForm = form;
        }
        // The first form added is shown, and so is the default form as soon as it is added.
        // Neither fires "show" or "edit".
        if( current == null || form == defaultForm ) {
            showForm( form );
        }
    }

    /**
     * Слушатель, вызываемый после выполнения формой действия command.
     */
    public void addActionListener( String command, ActionListener listener ) {
        listeners.computeIfAbsent( command, k -> new ArrayList<>() ).add( listener );
    }

    /**
     * Выполняет действие command у формы, которая его зарегистрировала, а если такой нет - у форм
     * редакторов, вложенных в формы; сначала ищется в показанной форме.
     */
    public void performAction( String command ) {
        perform( command );
    }

    private boolean perform( String command ) {
        // Depth first: a form's own panel, then the editors nested in that form, and only then the
        // next form.
        for( Component form : order() ) {
            AbstractBGUPanel panel = panelOf( form );
            if( panel != null ) {
                // init() runs before the action map is read, on every panel visited, even when the
                // command is not found there.
                panel.init();
                if( panel.getActionMap().get( command ) != null ) {
                    panel.performAction( command );
                    return true;
                }
            }
            // Only the outermost editors are listed here; deeper ones are reached through their
            // own perform.
            for( BGEditor editor : nestedEditors( form, new ArrayList<>() ) ) {
                if( editor.perform( command ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Формы, показанная - первой.
     */
    private List<Component> order() {
        List<Component> order = new ArrayList<>( forms.keySet() );
        // When nothing is shown, remove(null) finds nothing and the order stays as added.
        if( order.remove( current ) ) {
            order.add( 0, current );
        }
        return order;
    }

    /**
     * Форма (или панель, обёрнутая формой), у которой есть действие command, сначала показанная;
     * null - такой нет.
     */
    AbstractBGUPanel formWithAction( String command ) {
        // Unlike perform, this does not look into editors nested in the forms.
        for( Component form : order() ) {
            AbstractBGUPanel panel = panelOf( form );
            if( panel != null ) {
                panel.init();
                if( panel.getActionMap().get( command ) != null ) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Сама форма-панель или первая панель внутри формы-обёртки.
     */
    private static AbstractBGUPanel panelOf( Component form ) {
        if( form instanceof AbstractBGUPanel panel ) {
            return panel;
        }
        if( form instanceof Container container ) {
            // The first panel in component order wins, searching depth first.
            for( Component child : container.getComponents() ) {
                AbstractBGUPanel panel = panelOf( child );
                if( panel != null ) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Редакторы внутри component, кроме вложенных в другие редакторы.
     */
    private static List<BGEditor> nestedEditors( Component component, List<BGEditor> result ) {
        if( component instanceof Container container ) {
            for( Component child : container.getComponents() ) {
                // An editor is not searched inside; its own forms belong to it.
                if( child instanceof BGEditor editor ) {
                    result.add( editor );
                }
                else {
                    nestedEditors( child, result );
                }
            }
        }
        return result;
    }

    /**
     * Показывает форму и под ней кнопки её действия "ok", если оно есть.
     */
    private void showForm( Component form ) {
        current = form;
        layout.show( cards, forms.get( form ) );
        AbstractBGUPanel panel = panelOf( form );
        Action ok = panel != null ? panel.getActionMap().get( "ok" ) : null;
        if( ok != null ) {
            okButton.setText( (String)ok.getValue( Action.NAME ) );
        }
        buttons.setVisible( ok != null );
    }

    void openForm( Component form ) {
        // The component passed in may be a panel inside a wrapper, so the walk goes up to the
        // ancestor registered as a form.
        while( form != null && !forms.containsKey( form ) ) {
            form = form.getParent();
        }
        String name = forms.get( form );
        showForm( form );
        setVisible( true );
        setEdit( true );
        // The old value is null so that "show" fires even when the same form is shown again; equal
        // non-null values would be dropped.
        firePropertyChange( "show", null, name );
    }

    void closeForm() {
        if( defaultForm != null ) {
            showForm( defaultForm );
            // Fired only when a default form exists; otherwise the editor is just hidden.
            firePropertyChange( "show", null, forms.get( defaultForm ) );
        }
        else {
            setVisible( false );
        }
        setEdit( false );
    }

    void fireAction( String command ) {
        // Listeners run in registration order. A command with none registered does nothing.
        for( ActionListener listener : listeners.getOrDefault( command, List.of() ) ) {
            listener.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, command ) );
        }
    }

    private void setEdit( boolean edit ) {
        boolean old = this.edit;
        this.edit = edit;
        // "edit" fires only when the value actually changes, so opening an already open editor
        // fires nothing.
        firePropertyChange( "edit", old, edit );
    }
}
