/*
 * Lists one object's parameters and edits one at a time. The object id is the inherited id field.
 * setData loads the rows through ContractObjectService. editItem, reached from the toolbar action
 * or a table click, picks the list dialog or a plain input box by parameter type. After a change
 * it reloads through the owning ContractObjectEditor when one is set, otherwise just this table.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Вкладка "Параметры объекта": параметры объекта с их значениями. Параметр-список меняется
 * диалогом параметра списка, остальные - вводом значения строкой; после изменения карточка
 * объекта перечитывается.
 */
public class ObjectParamEditor
    extends BGPanel {

    /** Тип параметра "список". */
    private static final int TYPE_LIST = 4;

    /**
     * Optional owner; when it is null, editItem reloads only this table.
     */
    private ContractObjectEditor contractObjectEditor;
    private final BGTableModel<ContractParameter> model = new BGTableModel<>( ObjectParamEditor.class.getName() ) {

        @Override
        protected void initColumns() {
            addColumn( "Параметр", 250, 100, -1, "title", false );
            addColumn( "Значение", 500, 100, -1, "value", false );
        }
    };

    public ObjectParamEditor() {
        BGUTable table = new BGUTable( model );
        BGSwingUtilites.handleLDMouseClicked( table, e -> editItem() );
        BGDialogToolBar toolBar = new BGDialogToolBar();
        // Only the edit button is added, with this panel as its target.
        toolBar.setDefaultButtons( this, BGDialogToolBar.ButtonData.EDIT_ITEM );
        toolBar.setOrientation( BGDialogToolBar.VERTICAL );
        toolBar.setFloatable( false );
        setLayout( new BorderLayout() );
        add( toolBar, BorderLayout.WEST );
        add( new JScrollPane( table ), BorderLayout.CENTER );
    }

    public void setContractObjectEditor( ContractObjectEditor contractObjectEditor ) {
        this.contractObjectEditor = contractObjectEditor;
    }

    @Override
    public void setData() throws Exception {
        // Nothing loads without an object id, and the table keeps its rows.
        if( id != null ) {
            model.setData( service().objectParameterList( getContractId(), Utils.parseInt( id ) ) );
        }
    }

    @Override
    public void actionPerformed( java.awt.event.ActionEvent e ) {
        // Other commands are ignored.
        if( "editItem".equals( e.getActionCommand() ) ) {
            editItem();
        }
    }

    public void editItem() {
        ContractParameter param = model.getSelectedRow();
        // Does nothing when no row is selected or no object is set.
        if( param == null || id == null ) {
            return;
        }
        try {
            // For list parameters only the dialog's apply result is checked here; cancelling skips
            // the reload.
            if( param.getType() == TYPE_LIST ) {
                ContractParamEditorData data = new ContractParamEditorData( getContext(), getContractId(), param.getId(), param.getTitle(),
                                                                            ContractParamEditorData.EntityType.OBJECT_PARAMETER );
                // The object id is set before the dialog is built from this data.
                data.objectId = Utils.parseInt( id );
                ContractParamListEditorDialog dialog = new ContractParamListEditorDialog( "Параметр объекта", data );
                dialog.open();
                if( !dialog.isDoApply() ) {
                    return;
                }
            }
            else {
                // Prefilled with the current value. Cancel gives null and stops; an empty string
                // is still sent, which the service reads as delete.
                String value = JOptionPane.showInputDialog( this, param.getTitle(), param.getValue() );
                if( value == null ) {
                    return;
                }
                service().objectParameterUpdate( getContractId(), Utils.parseInt( id ), param.getId(), value );
            }
            if( contractObjectEditor != null ) {
                // The owner's setData reloads the open object card, or its list when the card is
                // hidden.
                contractObjectEditor.setData();
            }
            else {
                setData();
            }
        }
        catch( Exception e ) {
            // Failures from the dialog or the service are shown in an error dialog.
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    private ContractObjectService service() {
        return getContext().getWebService( ContractObjectService.class, 0 );
    }
}
