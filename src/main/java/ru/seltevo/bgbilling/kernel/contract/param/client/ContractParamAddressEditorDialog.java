/*
 * Edits an address parameter: the street combo is filled from the street directory, and picking a
 * street reloads the house combo through a FilterHouse request to the admin module. An existing
 * value comes from data.value when present, otherwise from ContractService, and its street and
 * house are selected through selectHouse. The New house button opens AddressHouseAddNewDialog and
 * keeps it in houseDialog, so setSelectedHouse can later read which street the new house was added
 * to. On apply the house id and text fields form an EntityAttrAddress, which is saved at once or
 * left in data.value depending on data.entityType.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Редактор параметра-адреса: улица, дом улицы (кнопка "Новый дом..." добавляет дом в
 * справочник и выбирает его), квартира, комната, подъезд, этаж, комментарий.
 */
public class ContractParamAddressEditorDialog
    extends BGEditorDialog<ContractParamEditorData> {

    private final BGUComboBox<IdTitle> street = new BGUComboBox<>();
    private final BGUComboBox<IdTitle> house = new BGUComboBox<>();
    private final JButton newHouse = new JButton( "Новый дом..." );
    private final JTextField flat = new JTextField( 10 );
    private final JTextField room = new JTextField( 10 );
    private final IntTextField pod = new IntTextField( 5 );
    private final IntTextField floor = new IntTextField( 5 );
    private final JTextField comment = new JTextField( 30 );
    /**
     * Set only when the New house button is pressed; setSelectedHouse reads its data to learn the
     * street of the added house.
     */
    private AddressHouseAddNewDialog houseDialog;

    public ContractParamAddressEditorDialog( String title, ContractParamEditorData data ) {
        super( title, data );
    }

    @Override
    public void doDialogPanel() {
        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                                                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                    new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        addFieldV( "Улица", street );
        addFieldV( "Дом", house );
        panel.add( newHouse, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST,
                                                     GridBagConstraints.NONE, new Insets( 2, 5, 0, 5 ), 0, 0 ) );
        addFieldV( "Квартира, офис", flat );
        addFieldV( "Комната, помещение", room );
        addFieldV( "Подъезд", pod );
        addFieldV( "Этаж", floor );
        addFieldV( "Комментарий", comment );

        newHouse.addActionListener( e -> {
            houseDialog = new AddressHouseAddNewDialog( "Новый дом", this, data.clientContext );
            houseDialog.open();
        } );
        try {
            List<IdTitle> streets = new ArrayList<>();
            // Id 0 is the placeholder for no street; picking it empties the house list.
            streets.add( new IdTitle( 0, "=== не выбрана ===" ) );
            for( Street item : data.clientContext.getDirectory( Street.class, 0 ).list() ) {
                // Each street is labelled with its city in brackets, e.g. Main (Springfield).
                streets.add( new IdTitle( item.getId(), item.getTitle() + " (" + item.getCity().getTitle() + ")" ) );
            }
            street.setData( streets );

            // A new contract's value exists only in data.value, so the service is asked only when
            // nothing is held there.
            EntityAttrAddress address = (EntityAttrAddress)(data.value != null ? data.value
                : data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId ));
            if( address != null ) {
                flat.setText( address.getFlat() );
                room.setText( address.getRoom() );
                // Pod and floor are numbers shown as text, so a stored 0 appears as 0.
                pod.setText( String.valueOf( address.getPod() ) );
                floor.setText( String.valueOf( address.getFloor() ) );
                comment.setText( address.getComment() );
                // Runs after the street list is filled, because selectHouse selects inside that
                // list.
                selectHouse( address.getStreetId(), address.getHouseId() );
            }
        }
        catch( Exception ex ) {
            // A load failure is shown, and the dialog stays open with whatever was filled so far.
            ClientUtils.showErrorMessageDialog( ex );
        }
        // Attached after the initial load, so during loading the house list is filled by
        // selectHouse alone.
        street.addActionListener( e -> {
            IdTitle item = street.getSelectedItem();
            house.setData( item == null || item.getId() == 0 ? new ArrayList<>() : houses( item.getId() ) );
        } );
    }

    /**
     * Дома улицы по номеру; ошибка показывается, список тогда пуст.
     */
    private List<IdTitle> houses( int streetId ) {
        List<IdTitle> result = new ArrayList<>();
        Request request = new Request().setModule( "admin" ).setAction( "FilterHouse" ).setAttribute( "street", streetId );
        Document doc = data.clientContext.getDocument( request );
        if( ClientUtils.checkStatus( doc ) ) {
            for( Element item : XMLUtils.selectElements( doc, "data/list/item" ) ) {
                // Each item supplies a numeric id attribute and a house attribute used as the
                // label; a non-numeric id throws NumberFormatException.
                result.add( new IdTitle( Integer.parseInt( item.getAttribute( "id" ) ), item.getAttribute( "house" ) ) );
            }
        }
        return result;
    }

    private void selectHouse( int streetId, int houseId ) {
        // Order matters: the street's houses must be loaded before a house can be selected among
        // them.
        ClientUtils.setComboBoxSelection( street, streetId );
        house.setData( houses( streetId ) );
        ClientUtils.setComboBoxSelection( house, houseId );
    }

    /**
     * Выбирает дом, только что добавленный в справочник: улица - та, что выбрана в диалоге
     * нового дома.
     */
    public void setSelectedHouse( int houseId ) {
        // Does nothing if the New house dialog was never opened or gave back no house.
        House added = houseDialog != null ? houseDialog.getData() : null;
        if( added != null ) {
            selectHouse( added.getStreetId(), houseId );
        }
    }

    @Override
    public boolean doApply() throws Exception {
        IdTitle selected = house.getSelectedItem();
        // Rejects both an empty combo and any item with id 0 or less.
        if( selected == null || selected.getId() <= 0 ) {
            ClientUtils.showErrorMessageDialog( "Не выбран дом" );
            return false;
        }
        EntityAttrAddress address = new EntityAttrAddress( data.contractId, data.parameterId );
        // Only the house id is written; the street selection is not part of the address.
        address.setHouseId( selected.getId() );
        // Text fields are trimmed before saving.
        address.setFlat( flat.getText().trim() );
        address.setRoom( room.getText().trim() );
        address.setPod( pod.getValue() );
        address.setFloor( floor.getValue() );
        address.setComment( comment.getText().trim() );

        switch( data.entityType ) {
            case CONTRACT_PARAMETER:
                // Saved at once, then the contract tree is told to refresh for this contract.
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterAddressUpdate( data.contractId, address );
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;
            case NEW_CONTRACT_PARAMETER:
                // For a contract not yet created the address is only kept here for the caller to
                // read.
                data.value = address;
                break;
            // Any other entity type, OBJECT_PARAMETER included, makes no call here, and the dialog
            // still reports success.
            default:
                break;
        }
        return true;
    }
}
