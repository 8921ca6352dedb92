/*
 * Holds one section of the contract card and creates its panel lazily from a class name, so
 * classes that fail to load only break their own section. ContractPanel_Parameters creates one
 * container per section and calls getPanel when the section is shown. A ContractPanel subclass is
 * created directly. Any other component is wrapped in HostPanel, which gives it the card's
 * contract and forwards refresh and toolbar commands to it. After the first call, the same panel
 * is returned every time, even the error panel.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.reflect.Constructor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Место вкладки карточки договора: панель класса className создаётся при первом обращении.
 * Панель ContractPanel создаётся конструктором (ContractEditor) или без аргументов с init(editor);
 * любая другая панель договора (BGUPanel, BGPanel, BGTabPanel) - без аргументов и помещается в
 * ContractPanel, от которого получает контекст с договором карточки.
 */
public class ContractPanelContainer
    extends JPanel {

    private final ContractEditor editor;
    private final String className;
    /**
     * Stays null until the first getPanel call. After that it is never null, so creation is
     * attempted only once.
     */
    private ContractPanel panel;

    public ContractPanelContainer( ContractEditor editor, String className ) {
        super( new BorderLayout() );
        this.editor = editor;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Панель вкладки; если её не удалось создать - панель с текстом ошибки.
     */
    public ContractPanel getPanel() {
        if( panel == null ) {
            try {
                Class<?> type = Class.forName( className );
                // ContractPanel subclasses already take the editor context. Any other class must
                // be a Component with a public no-argument constructor, or the cast or constructor
                // lookup throws and the error panel is shown.
                if( ContractPanel.class.isAssignableFrom( type ) ) {
                    panel = create( type );
                }
                else {
                    panel = new HostPanel( (Component)type.getConstructor().newInstance() );
                    // init sets the card's contract id on the host, and HostPanel.setData passes
                    // that id on to the hosted panel.
                    panel.init( editor );
                }
            }
            catch( Exception e ) {
                ClientUtils.showErrorMessageDialog( e );
                // The error panel still gets init(editor), so the card keeps working and its
                // commands reach a panel that does nothing.
                panel = new ContractPanel();
                panel.init( editor );
                panel.add( new JLabel( "Вкладка не создана: " + e ) );
            }
            // The container starts empty, so the panel is added on first use. revalidate lays it
            // out inside a container that is already visible.
            add( panel, BorderLayout.CENTER );
            revalidate();
        }
        return panel;
    }

    private ContractPanel create( Class<?> type ) throws Exception {
        for( Constructor<?> constructor : type.getConstructors() ) {
            // Only a public constructor whose single parameter is exactly ContractEditor is used.
            // A parameter of a subtype or supertype does not match.
            if( constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == ContractEditor.class ) {
                return (ContractPanel)constructor.newInstance( editor );
            }
        }
        // If there is no such constructor, the no-argument one is used, followed by init(editor).
        ContractPanel result = (ContractPanel)type.getConstructor().newInstance();
        result.init( editor );
        return result;
    }

    /**
     * Вкладка с панелью договора, которая сама не ContractPanel: обновление вкладки обновляет
     * панель.
     */
    private static class HostPanel
        extends ContractPanel {

        private final Component component;

        HostPanel( Component component ) {
            super();
            this.component = component;
            setLayout( new BorderLayout() );
            add( component, BorderLayout.CENTER );
        }

        @Override
        public void setData() throws Exception {
            // AbstractBGUPanel is tested first, so a component of that type is refreshed through
            // its "refresh" action even if it also matches a later branch.
            if( component instanceof AbstractBGUPanel uPanel ) {
                uPanel.performAction( "refresh" );
            }
            else if( component instanceof BGPanel bgPanel ) {
                bgPanel.setContractId( getContractId() );
                bgPanel.setData();
            }
            else if( component instanceof BGTabPanel tabPanel ) {
                tabPanel.setContractId( getContractId() );
                tabPanel.setData();
            }
        }

        /**
         * copyItem is not overridden, so copying does nothing for a hosted panel.
         */
        @Override
        public void newItem() {
            command( "new" );
        }

        @Override
        public void editItem() {
            command( "edit" );
        }

        @Override
        public void deleteItem() {
            command( "delete" );
        }

        /**
         * Only AbstractBGUPanel and BGTabPanel receive commands. A hosted BGPanel is refreshed but
         * ignores new, edit and delete.
         */
        private void command( String command ) {
            if( component instanceof AbstractBGUPanel uPanel ) {
                uPanel.performAction( command );
            }
            else if( component instanceof BGTabPanel tabPanel ) {
                switch( command ) {
                    case "new" -> tabPanel.newItem();
                    case "edit" -> tabPanel.editItem();
                    // The callers pass only "new", "edit" or "delete", so default always stands
                    // for "delete".
                    default -> tabPanel.deleteItem();
                }
            }
        }
    }
}
