package ru.seltevo.bgbilling.client.common;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Панель инструментов. Кнопки действий показывают значок, а название - если оно включено
 * или если у действия нет значка.
 */
public class BGToolBar extends JToolBar {

    private final boolean showText;

    public BGToolBar() {
        this( false );
    }

    /**
     * @param showText показывать названия действий рядом со значками
     */
    public BGToolBar( boolean showText ) {
        this( showText, true );
    }

    /**
     * @param showText показывать названия действий рядом со значками
     * @param floatable панель можно отрывать от окна
     */
    public BGToolBar( boolean showText, boolean floatable ) {
        this.showText = showText;
        // The two shorter constructors leave the toolbar floatable.
        setFloatable( floatable );
    }

    @Override
    protected JButton createActionComponent( Action action ) {
        JButton button = super.createActionComponent( action );
        // кнопка без значка и без названия была бы пустой
        boolean hasIcon = action != null && action.getValue( Action.SMALL_ICON ) != null;
        // With a null action, hasIcon is false, so the text stays visible.
        button.setHideActionText( !showText && hasIcon );
        return button;
    }
}
