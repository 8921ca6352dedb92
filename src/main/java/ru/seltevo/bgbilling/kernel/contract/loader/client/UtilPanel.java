/*
 * The base class for the loader utility panels. It supplies OK and Cancel buttons that call the
 * doUtil and doClearForm hooks, plus builders for the form parts the utilities share. Input comes
 * either from a pasted text area or from a chosen file, and both write into an AtomicReference
 * that the subclass reads when it runs. Parameter choosers fill themselves from the contract
 * parameter service, and results go to the shared importResult area.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import seltevo.billing.module.common.BGSelectFilePanel;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.ContractLoaderService;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Основа панели утилиты загрузчика договоров: кнопки OK (doUtil) и Отмена (doClearForm) и общие
 * части форм.
 */
public class UtilPanel extends BGUPanel {

    /** Результат выполнения утилиты. */
    protected JTextArea importResult = new JTextArea( 8, 30 );

    /**
     * This is the OK hook. It is empty here, so a subclass that does not override it does nothing
     * when OK is pressed.
     */
    protected void doUtil() {
    }

    /**
     * This is the Cancel hook, overridden by subclasses to reset their form.
     */
    protected void doClearForm() {
    }

    protected JPanel getButtonPanel() {
        BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
        // Any command other than "ok" is treated as Cancel.
        buttons.addActionListener( e -> {
            if( "ok".equals( e.getActionCommand() ) ) {
                doUtil();
            }
            else {
                doClearForm();
            }
        } );
        return buttons;
    }

    protected ContractLoaderService getLoaderService() {
        // The service is looked up through the panel's client context on every call.
        return getContext().getPort( ContractLoaderService.class, 0 );
    }

    /**
     * Параметры договоров с типами types.
     */
    protected List<ContractParameterGroupAttr> getContractParameterList( int[] types ) {
        try {
            // The types are boxed into a list so the filter can call contains on each parameter's
            // type.
            List<Integer> codes = Arrays.stream( types ).boxed().collect( Collectors.toList() );
            return getContext().getPort( ContractParameterService.class, 0 ).contractParameterGroupAttrList().stream()
                               .filter( p -> codes.contains( p.getType() ) )
                               .map( p -> new ContractParameterGroupAttr( p.getId(), p.getTitle(), p.getType() ) )
                               .collect( Collectors.toList() );
        }
        catch( Exception e ) {
            // On any failure the error is shown and an empty list is returned, so a panel built
            // from it opens empty instead of failing.
            ClientUtils.showErrorMessageDialog( e );
            return List.of();
        }
    }

    protected PanelContractParameter getContractParameterPanel( String title, int[] types ) {
        return new PanelContractParameter( title, types );
    }

    protected PanelContractParameters getPanelContractParameters() {
        return new PanelContractParameters();
    }

    protected Component getTextPanel( String title, BGTextField field ) {
        JPanel panel = new JPanel( new BorderLayout( 5, 0 ) );
        panel.add( new JLabel( title ), BorderLayout.WEST );
        panel.add( field, BorderLayout.CENTER );
        return panel;
    }

    protected Component getHelpPanel( String title, String text ) {
        JPanel panel = new JPanel( new BorderLayout( 5, 0 ) );
        panel.add( new JLabel( title ), BorderLayout.WEST );
        panel.add( new JLabel( text ), BorderLayout.CENTER );
        return panel;
    }

    protected byte[] getDataFromFile( File file ) throws Exception {
        return Files.readAllBytes( file.toPath() );
    }

    protected Component getInfoPanel( JTextArea info ) {
        info.setEditable( false );
        info.setBorder( new BGTitleBorder( "Формат данных" ) );
        return info;
    }

    /**
     * Поле для вставки данных: текст поля пишется в data.
     */
    protected Component getDataPanel( AtomicReference<String> data ) {
        JTextArea text = new JTextArea();
        // Keeps data equal to the whole text after every insert or removal. changedUpdate reports
        // only attribute changes, which a plain text area does not make, so it is left empty.
        text.getDocument().addDocumentListener( new DocumentListener() {
            public void insertUpdate( DocumentEvent e ) {
                data.set( text.getText() );
            }

            public void removeUpdate( DocumentEvent e ) {
                data.set( text.getText() );
            }

            public void changedUpdate( DocumentEvent e ) {
            }
        } );
        JScrollPane scroll = new JScrollPane( text );
        scroll.setBorder( new BGTitleBorder( "Данные" ) );
        return scroll;
    }

    /**
     * Выбор файла данных: его текст пишется в data.
     */
    protected Component getFilePanel( AtomicReference<String> data ) {
        BGSelectFilePanel panel = new BGSelectFilePanel();
        panel.setShowPath( true );
        panel.addPropertyChangeListener( "fileSelected", e -> {
            try {
                // The whole file is read into memory and decoded as UTF-8. If reading fails, the
                // error is shown and data keeps its previous value.
                data.set( new String( getDataFromFile( panel.getSelectedFile() ), "UTF-8" ) );
            }
            catch( Exception ex ) {
                ClientUtils.showErrorMessageDialog( ex );
            }
        } );
        return panel;
    }

    protected Component getImportResultPanel() {
        // The shared importResult area is made read-only here, and subclasses write their results
        // into it.
        importResult.setEditable( false );
        JScrollPane scroll = new JScrollPane( importResult );
        scroll.setBorder( new BGTitleBorder( "Результат" ) );
        return scroll;
    }

    public static class PanelTitleLabel extends JLabel {
        public PanelTitleLabel( String title ) {
            super( title );
            // The label is bold and two points larger than its default font.
            setFont( getFont().deriveFont( Font.BOLD, getFont().getSize2D() + 2 ) );
        }
    }

    /**
     * Выбор параметра договора из параметров заданных типов.
     */
    public class PanelContractParameter extends JPanel {
        private final BGUList<IdTitle> list = new BGUList<>();

        /**
         * This class is not static because it calls the enclosing panel's
         * getContractParameterList. A null title falls back to a default caption.
         */
        public PanelContractParameter( String title, int[] types ) {
            super( new BorderLayout() );
            setBorder( new BGTitleBorder( title == null ? "Параметр договора" : title ) );
            list.setData( getContractParameterList( types ) );
            add( new JScrollPane( list ), BorderLayout.CENTER );
        }

        public BGUList<IdTitle> getList() {
            return list;
        }
    }

    /**
     * Справочник параметров договоров: код и название.
     */
    public class PanelContractParameters extends JPanel {
        public PanelContractParameters() {
            super( new GridBagLayout() );
            setBorder( new BGTitleBorder( "Параметры договора (код - название)" ) );
            JTextArea text = new JTextArea( 4, 30 );
            text.setEditable( false );
            // Lists the parameters of types 1 to 7, one "id - title" per line. The area stays
            // empty when the lookup failed.
            text.setText( getContractParameterList( new int[] { 1, 2, 3, 4, 5, 6, 7 } ).stream()
                                                      .map( p -> p.getId() + " - " + p.getTitle() )
                                                      .collect( Collectors.joining( "\n" ) ) );
            add( new JScrollPane( text ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }
    }
}
