/*
 * The card tab that shows a contract's header and lists its sections. Section 0 is the parameter
 * table. Sections 1 to n are ContractPanelContainer instances built from the static registry
 * PANELS when the tab is constructed. The list index picks the CardLayout card, and the same index
 * minus one picks the container. Toolbar commands go to the selected container's panel, or act on
 * parameters or the whole contract when section 0 is selected. Once deleteItem removes the
 * contract, the tab unsubscribes from UpdateContractTreeEvent and removes the card from its tab
 * pane.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamAddressEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEmailEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamMultiListEditorDialog;
import ru.seltevo.bgbilling.kernel.customer.client.CustomerPanel;
import ru.seltevo.bgbilling.kernel.tariff.option.client.ContractTariffOptionEditor;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Вкладка "Параметры": номер, период и комментарий договора; слева - разделы договора: его
 * параметры и панели договора других подсистем (тарифы, опции, скрипты...), справа - выбранный
 * раздел. Панели договора добавляются в разделы методом addPanel и получают контекст с
 * договором карточки. Изменение параметра открывает диалог по типу параметра; после сохранения
 * (событие UpdateContractTreeEvent этого договора) параметры перечитываются. "Удалить" удаляет
 * договор и закрывает карточку.
 */
public class ContractPanel_Parameters
    extends ContractPanel {

    /** Разделы-панели договора: название и класс панели. */
    private static final List<String[]> PANELS = new ArrayList<>();

    static {
        // The order of registration here is the order of sections in every card. Panels named by
        // string do not need their classes at load time; a class that fails to load only breaks
        // its own section when the section is opened.
        addPanel( "Клиент", CustomerPanel.class.getName() );
        addPanel( "Объекты", "ru.seltevo.bgbilling.kernel.contract.object.client.ContractObjectEditor" );
        addPanel( "Тарифные опции", ContractTariffOptionEditor.class.getName() );
        addPanel( "Скрипты", "ru.seltevo.bgbilling.kernel.contract.script.client.ContractScriptPanel" );
        addPanel( "Автоплатеж", "ru.seltevo.bgbilling.kernel.contract.autopayment.client.ContractAutopaymentTabPanel" );
        addPanel( "Тарифы", "ru.seltevo.bgbilling.kernel.tariff.client.ContractCommonTariff" );
        addPanel( "Персональные тарифы", "ru.seltevo.bgbilling.kernel.tariff.client.ContractPersonalTariff" );
    }

    private final JLabel titleLabel = new JLabel();
    private final JLabel commentLabel = new JLabel();
    private final JList<String> sections = new JList<>();
    private final CardLayout sectionLayout = new CardLayout();
    private final JPanel sectionPanel = new JPanel( sectionLayout );
    /**
     * The container at position i belongs to list entry and card name i + 1, because entry and
     * card 0 are the parameter table.
     */
    private final List<ContractPanelContainer> containers = new ArrayList<>();
    private final ParameterTableModel model = new ParameterTableModel();
    private final BGUTable table = new BGUTable( model );
    /** Подписчик держится панелью: шина хранит подписчиков по слабым ссылкам. */
    private final EventSubscriber<UpdateContractTreeEvent> treeListener = e -> {
        // Events for other contracts are ignored, so several open cards only reload for their own
        // contract.
        if( e.getContractId() == getContractId() ) {
            trySetData();
        }
    };

    /**
     * Добавляет раздел-панель договора для всех карточек, открытых после этого.
     *
     * @param className класс панели: ContractPanel, BGUPanel, BGPanel или BGTabPanel с
     *            конструктором без аргументов
     */
    public static synchronized void addPanel( String title, String className ) {
        // Registering while a card is being built waits for that card to finish reading PANELS,
        // because both use the class monitor.
        PANELS.add( new String[] { title, className } );
    }

    public ContractPanel_Parameters( ContractEditor editor ) {
        init( editor );
        jbInit();
        EventBus.subscribe( UpdateContractTreeEvent.class, treeListener );
    }

    private void jbInit() {
        List<String> titles = new ArrayList<>();
        titles.add( "Параметры договора" );
        sectionPanel.add( new JScrollPane( table ), "0" );
        // Locks the same class monitor as the static synchronized addPanel, so the list is not
        // changed while it is being iterated.
        synchronized( ContractPanel_Parameters.class ) {
            for( String[] panel : PANELS ) {
                ContractPanelContainer container = new ContractPanelContainer( editor, panel[1] );
                containers.add( container );
                titles.add( panel[0] );
                // The card name is the container count after adding, so the first container
                // becomes "1", matching list entry 1.
                sectionPanel.add( container, String.valueOf( containers.size() ) );
            }
        }
        sections.setListData( titles.toArray( new String[0] ) );
        sections.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Starts on the parameter table. The listener is added afterwards, so this first selection
        // does not trigger showSection.
        sections.setSelectedIndex( 0 );
        sections.addListSelectionListener( e -> {
            // Only the final selection change is acted on, so a drag across the list refreshes
            // only the last section selected.
            if( !e.getValueIsAdjusting() ) {
                showSection();
            }
        } );
        table.addMouseListener( new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked( java.awt.event.MouseEvent e ) {
                if( e.getClickCount() == 2 ) {
                    // A double click on a row edits that parameter, the same as the toolbar edit
                    // command.
                    editItem();
                }
            }
        } );

        JPanel header = new JPanel( new GridBagLayout() );
        header.add( titleLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 10 ), 0, 0 ) );
        header.add( commentLabel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 10, 5, 10 ), 0, 0 ) );

        JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( sections ), sectionPanel );
        split.setDividerLocation( 200 );
        setLayout( new BorderLayout() );
        add( header, BorderLayout.NORTH );
        add( split, BorderLayout.CENTER );
    }

    private void showSection() {
        // getSelectedIndex returns -1 when nothing is selected. This is clamped to 0, so the
        // parameter table is shown.
        int index = Math.max( sections.getSelectedIndex(), 0 );
        sectionLayout.show( sectionPanel, String.valueOf( index ) );
        if( index > 0 ) {
            // The first call to getPanel creates the section's panel, so a section panel is built
            // only when it is first shown, and it is refreshed each time it is shown.
            containers.get( index - 1 ).getPanel().trySetData();
        }
    }

    /**
     * Перечитывает договор и его параметры, а также панель выбранного раздела.
     */
    @Override
    public void setData() throws Exception {
        ContractService service = getContext().getPort( ContractService.class, 0 );
        Contract contract = service.contractGet( getContractId() );
        // If the contract is missing, only the title shows this. The parameter list and the
        // section panel are left as they were.
        if( contract == null ) {
            titleLabel.setText( "Договор не найден: " + getContractId() );
            return;
        }
        // Also sends the contract number to the card editor.
        editor.setContractTitle( contract.getTitle() );
        titleLabel.setText( "Договор " + contract.getTitle() + ", период "
                            + TimeUtils.format( contract.getDateFrom(), TimeUtils.DATE_FORMAT ) + " - "
                            + TimeUtils.format( contract.getDateTo(), TimeUtils.DATE_FORMAT ) );
        commentLabel.setText( contract.getComment() );
        // The selection is saved before setData replaces the rows, then restored by id. If the
        // parameter with id 12 was selected, the new row with id 12 is selected again. If that id
        // is gone, nothing is reselected.
        ContractParameter selected = model.getSelectedRow();
        model.setData( service.contractParameterList( getContractId() ) );
        if( selected != null ) {
            model.getRows().stream().filter( p -> p.getId() == selected.getId() ).findFirst().ifPresent( model::setSelectedRow );
        }
        // Section 0 needs nothing more here because its table was reloaded above.
        if( sections.getSelectedIndex() > 0 ) {
            containers.get( sections.getSelectedIndex() - 1 ).getPanel().trySetData();
        }
    }

    /**
     * Изменение выбранного параметра в диалоге его типа.
     */
    @Override
    public void editItem() {
        // In any other section, edit belongs to that section's panel and no parameter is edited.
        if( sections.getSelectedIndex() > 0 ) {
            containers.get( sections.getSelectedIndex() - 1 ).getPanel().editItem();
            return;
        }
        ContractParameter parameter = model.getSelectedRow();
        if( parameter == null ) {
            return;
        }
        ContractParamEditorData data = new ContractParamEditorData( getContext(), getContractId(), parameter.getId(), parameter.getTitle(),
                                                                    ContractParamEditorData.EntityType.CONTRACT_PARAMETER );
        String title = "Параметр договора";
        EntitySpecAttrType type = EntitySpecAttrType.fromCode( parameter.getType() );
        // fromCode can return null for an unknown code, and a switch on null would throw, so null
        // is checked first.
        BGEditorDialog<?> dialog = type == null ? null : switch( type ) {
            case LIST -> new ContractParamListEditorDialog( title, data );
            case MULTI_LIST -> new ContractParamMultiListEditorDialog( title, data );
            case EMAIL -> new ContractParamEmailEditorDialog( title, data );
            case ADDRESS -> new ContractParamAddressEditorDialog( title, data );
            // Any type other than LIST, MULTI_LIST, EMAIL or ADDRESS has no dialog and falls
            // through to the message below.
            default -> null;
        };
        if( dialog == null ) {
            ClientUtils.showMessageDialog( "Параметр \"" + parameter.getTitle() + "\" этого типа здесь не изменяется" );
            return;
        }
        // The table is not reloaded here. It reloads when an UpdateContractTreeEvent for this
        // contract arrives.
        dialog.open();
    }

    @Override
    public void newItem() {
        // In the parameter section, "new" does nothing.
        if( sections.getSelectedIndex() > 0 ) {
            containers.get( sections.getSelectedIndex() - 1 ).getPanel().newItem();
        }
    }

    /**
     * В разделе параметров - удаление договора (с закрытием его карточки), в разделе панели -
     * удаление в ней.
     */
    @Override
    public void deleteItem() {
        if( sections.getSelectedIndex() > 0 ) {
            containers.get( sections.getSelectedIndex() - 1 ).getPanel().deleteItem();
            return;
        }
        try {
            // Nothing happens unless deleteContract returns true. Exceptions it throws are shown
            // in a dialog, and the card stays open.
            if( editor.deleteContract() ) {
                // Unsubscribing stops the bus from refreshing a card that is being closed.
                EventBus.unsubscribe( UpdateContractTreeEvent.class, treeListener );
                Container parent = editor.getParent();
                // The card is removed only when its parent is a JTabbedPane. In any other
                // container it stays where it is.
                if( parent instanceof JTabbedPane tabs ) {
                    tabs.remove( editor );
                }
            }
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Параметры договора: название и значение.
     */
    private static class ParameterTableModel
        extends BGTableModel<ContractParameter> {

        ParameterTableModel() {
            super( ContractPanel_Parameters.class.getName() );
        }

        @Override
        protected void initColumns() {
            // Two columns show each parameter's title and value.
            addColumn( "Параметр", 250, 100, -1, "title", false );
            addColumn( "Значение", 500, 100, -1, "value", false );
        }
    }
}
