/*
 * Shows a contract's objects, with the object list and the single-object editor as two cards of
 * one CardLayout. setData reloads whichever card is visible. editItem loads the status list once
 * and opens the selected object in ObjectEditor, and newItem creates an object through
 * ContractObjectService. ObjectEditor gets the contract id and a back-reference, and its "toList"
 * event returns to the list and reloads it. Edit and new do nothing while the object card shows.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.CardLayout;
import java.util.Date;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Раздел карточки договора "Объекты": список объектов договора; "Добавить" создаёт объект
 * выбранного типа с периодом, "Редактировать" (или двойной щелчок) открывает карточку объекта
 * (ObjectEditor), из которой кнопка "К списку объектов" возвращает к списку.
 */
public class ContractObjectEditor
    extends ContractPanel {

    /**
     * The card names "list" and "object" must match between the add and show calls.
     */
    private final CardLayout cards = new CardLayout();
    private final ObjectEditor objectEditor = new ObjectEditor();
    private final BGTableModel<ContractObject> model = new BGTableModel<>( ContractObjectEditor.class.getName() ) {

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn( "Название", 250, 100, -1, "title", true );
            addColumn( "Тип", 150, 100, -1, "typeTitle", true );
            addColumn( "С даты", Date.class, 100, 80, 150, "dateFrom", true );
            addColumn( "По дату", Date.class, 100, 80, 150, "dateTo", true );
        }
    };
    /**
     * Set only after a successful status load; a failure leaves it false, so the next edit
     * retries.
     */
    private boolean statusLoaded;

    public ContractObjectEditor() {
        BGUTable table = new BGUTable( model );
        BGSwingUtilites.handleLDMouseClicked( table, e -> editItem() );
        objectEditor.setContractObjectEditor( this );
        // Reloading on return makes changes made in the object card appear in the list.
        objectEditor.addPropertyChangeListener( "toList", e -> {
            cards.show( this, "list" );
            trySetData();
        } );
        // The layout is set before the cards are added; CardLayout shows the first card added,
        // "list", at start.
        setLayout( cards );
        add( new JScrollPane( table ), "list" );
        add( objectEditor, "object" );
    }

    @Override
    public void setContractId( int contractId ) {
        super.setContractId( contractId );
        // Passed on so ObjectEditor's calls use the same contract.
        objectEditor.setContractId( contractId );
    }

    /**
     * Перечитывает открытую карточку объекта, а если она закрыта - список объектов.
     */
    @Override
    public void setData() throws Exception {
        // CardLayout hides the other card, so the editor's visibility tells which card is showing.
        if( objectEditor.isVisible() ) {
            objectEditor.setData();
        }
        else {
            model.setData( service().contractObjectList( getContractId() ) );
        }
    }

    @Override
    public void editItem() {
        ContractObject object = model.getSelectedRow();
        // Ignored while the object card shows, since the table is hidden then.
        if( object == null || objectEditor.isVisible() ) {
            return;
        }
        try {
            if( !statusLoaded ) {
                objectEditor.setStatusList( getContext().getWebService( ContractStatusService.class, 0 ).getStatusList( false ) );
                statusLoaded = true;
            }
        }
        catch( Exception e ) {
            // A failed status load is reported, and the object still opens.
            ClientUtils.showErrorMessageDialog( e );
        }
        objectEditor.setId( String.valueOf( object.getId() ) );
        cards.show( this, "object" );
        // Loaded after show, so a later setData on this panel sees the object card as visible.
        objectEditor.setData();
    }

    @Override
    public void newItem() {
        if( !objectEditor.isVisible() ) {
            new NewObjectDialog().open();
        }
    }

    private ContractObjectService service() {
        return getContext().getWebService( ContractObjectService.class, 0 );
    }

    /**
     * Новый объект: тип (из нескрытых) и период; название - название типа.
     */
    class NewObjectDialog
        extends BGEditorDialog<ContractObject> {

        private final BGUComboBox<ObjectType> type = new BGUComboBox<>();
        private final BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

        NewObjectDialog() {
            super( "Новый объект", new ContractObject() );
        }

        @Override
        public void doDialogPanel() {
            addFieldV( "Тип объекта:", type );
            addFieldV( "Период:", period );
            // The period starts today by default.
            period.setDateFrom( new Date() );
            try {
                type.setData( service().objectTypeList( true ) );
            }
            catch( Exception e ) {
                ClientUtils.showErrorMessageDialog( e );
            }
        }

        @Override
        public boolean doApply() throws Exception {
            ObjectType objectType = type.getSelectedItem();
            // Returning false keeps the dialog open.
            if( objectType == null ) {
                ClientUtils.showErrorMessageDialog( "Выберите тип объекта!" );
                return false;
            }
            data.setTypeId( objectType.getId() );
            data.setTitle( objectType.getTitle() );
            data.setDateFrom( period.getDateFrom() );
            data.setDateTo( period.getDateTo() );
            // The returned id is not used; setData then reloads the list, because newItem opens
            // this dialog only while the list card shows.
            service().contractObjectUpdate( getContractId(), data );
            setData();
            return true;
        }
    }
}
