/*
 * Reads and writes contract parameter values, storing each in a contract_parameter_type_<code>
 * table chosen by the parameter's type code. get builds a typed EntityAttr from the matching rows.
 * Each update method replaces a value by first deleting every row for the contract and parameter,
 * then inserting the new rows. The private select adds the contract and parameter filter to a
 * query whose value table is aliased p, and update binds positional parameters in order. list
 * joins the parameter descriptions with get to show each value as text, and listItems supplies the
 * choices for list and multi-list parameters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Параметры договоров: описания (contract_parameter), справочники значений списков
 * (contract_parameter_list_value) и значения договоров в таблицах contract_parameter_type_&lt;тип&gt;.
 */
public class ContractParameterDao {

    /**
     * The connection is only held, never opened or closed here; every statement runs on it, so
     * commit and closing belong to whoever created this DAO.
     */
    private final Connection con;

    public ContractParameterDao( Connection con ) {
        this.con = con;
    }

    /**
     * Все параметры по порядку со значениями договора строкой.
     */
    public List<ContractParameter> list( int contractId ) throws SQLException {
        List<ContractParameter> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, type FROM contract_parameter ORDER BY sort, id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                ContractParameter parameter = new ContractParameter();
                parameter.setId( rs.getInt( 1 ) );
                parameter.setTitle( rs.getString( 2 ) );
                parameter.setType( rs.getInt( 3 ) );
                result.add( parameter );
            }
        }
        // Descriptions are collected first and values are fetched only after the first statement
        // and result set are closed, so each get call runs with no other result open on the
        // connection.
        for( ContractParameter parameter : result ) {
            EntityAttr value = get( contractId, parameter.getId(), parameter.getType() );
            // A missing value, or one without a title, becomes an empty string, so every parameter
            // in the result carries a non-null value.
            parameter.setValue( value == null || value.getTitle() == null ? "" : value.getTitle() );
        }
        return result;
    }

    /**
     * Тип параметра.
     *
     * @throws BGMessageException если параметра нет
     */
    public int getType( int parameterId ) throws SQLException, BGMessageException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT type FROM contract_parameter WHERE id=?" ) ) {
            ps.setInt( 1, parameterId );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    return rs.getInt( 1 );
                }
            }
        }
        throw new BGMessageException( "Параметр договора не найден: " + parameterId );
    }

    /**
     * Значение параметра типа type, либо null.
     */
    public EntityAttr get( int contractId, int parameterId, int type ) throws SQLException {
        // Codes unknown to EntitySpecAttrType give null, the same answer as a parameter with no
        // value.
        EntitySpecAttrType attrType = EntitySpecAttrType.fromCode( type );
        if( attrType == null ) {
            return null;
        }
        switch( attrType ) {
            case ADDRESS: {
                // The house join supplies the street; with no matching house, getInt on the NULL
                // streetid yields 0. Only the first row is read.
                try( ResultSet rs = select( "SELECT p.hid, p.flat, p.room, p.pod, p.floor, p.comment, p.address, h.streetid"
                    + " FROM contract_parameter_type_2 AS p LEFT JOIN address_house AS h ON h.id=p.hid", contractId, parameterId ) ) {
                    if( !rs.next() ) {
                        return null;
                    }
                    EntityAttrAddress address = new EntityAttrAddress( contractId, parameterId );
                    address.setHouseId( rs.getInt( 1 ) );
                    address.setFlat( rs.getString( 2 ) );
                    address.setRoom( rs.getString( 3 ) );
                    address.setPod( rs.getInt( 4 ) );
                    address.setFloor( rs.getInt( 5 ) );
                    address.setComment( rs.getString( 6 ) );
                    address.setAddress( rs.getString( 7 ) );
                    address.setStreetId( rs.getInt( 8 ) );
                    return address;
                }
            }
            case EMAIL: {
                EntityAttrEmail email = new EntityAttrEmail( contractId, parameterId );
                // Every row becomes one contact in id order; a parameter with no rows yields null
                // rather than an empty email attribute.
                try( ResultSet rs = select( "SELECT name, email FROM contract_parameter_type_6 AS p", contractId, parameterId, " ORDER BY id" ) ) {
                    while( rs.next() ) {
                        email.addContact( rs.getString( 1 ), rs.getString( 2 ) );
                    }
                }
                return email.getContactList().isEmpty() ? null : email;
            }
            case LIST: {
                // The join supplies the item title; where no list value row has id val, the title
                // is null, and custom_value holds the text that updateList writes only for val 0.
                try( ResultSet rs = select( "SELECT p.val, v.title, p.custom_value FROM contract_parameter_type_4 AS p"
                    + " LEFT JOIN contract_parameter_list_value AS v ON v.id=p.val", contractId, parameterId ) ) {
                    if( !rs.next() ) {
                        return null;
                    }
                    EntityAttrList list = new EntityAttrList( contractId, parameterId, rs.getInt( 1 ), rs.getString( 2 ) );
                    list.setCustomValue( rs.getString( 3 ) );
                    return list;
                }
            }
            case MULTI_LIST: {
                List<IdTitle> values = new ArrayList<>();
                try( ResultSet rs = select( "SELECT p.id, p.val, v.title, p.custom_value FROM contract_parameter_type_7 AS p"
                    + " LEFT JOIN contract_parameter_list_value AS v ON v.id=p.val", contractId, parameterId, " ORDER BY p.id" ) ) {
                    // updateMultiList stores each custom item as val -1, so on reading back it
                    // takes its row id: a custom item saved into row 42 comes back with id -42,
                    // whatever negative id it had before.
                    while( rs.next() ) {
                        // свои значения получают отрицательные коды - коды их строк со знаком минус
                        values.add( rs.getInt( 2 ) > 0 ? new IdTitle( rs.getInt( 2 ), rs.getString( 3 ) ) : new IdTitle( -rs.getInt( 1 ), rs.getString( 4 ) ) );
                    }
                }
                // Titles are joined with "; " into the display text, so items A and B give "A; B";
                // no rows gives null.
                return values.isEmpty() ? null
                    : new EntityAttrMultiList( contractId, parameterId, values.stream().map( IdTitle::getTitle ).collect( Collectors.joining( "; " ) ), values );
            }
            default: {
                // Every other type keeps a single val column in the table named after its numeric
                // code, so the code selects the table directly.
                try( ResultSet rs = select( "SELECT val FROM contract_parameter_type_" + type + " AS p", contractId, parameterId ) ) {
                    if( !rs.next() ) {
                        return null;
                    }
                    String value = switch( attrType ) {
                        // Any positive stored number reads as yes; zero or negative reads as no.
                        case BOOLEAN -> rs.getInt( 1 ) > 0 ? "да" : "нет";
                        // A NULL date shows as an empty string; otherwise it is formatted with the
                        // shared TimeUtils.DATE_FORMAT pattern.
                        case DATE -> rs.getDate( 1 ) == null ? "" : new SimpleDateFormat( TimeUtils.DATE_FORMAT ).format( rs.getDate( 1 ) );
                        default -> rs.getString( 1 );
                    };
                    return new EntityAttrText( contractId, parameterId, value );
                }
            }
        }
    }

    public void updateEmail( int contractId, EntityAttrEmail value ) throws SQLException {
        // All old contacts are removed first. Then every contact with a non-blank address is
        // inserted with address and name trimmed, and a null name is stored as an empty string. A
        // value with no usable contacts therefore just clears the parameter.
        delete( "contract_parameter_type_6", contractId, value.getEntityAttrSpecId() );
        for( EntityAttrEmail.EmailContact contact : value.getContactList() ) {
            if( contact.getAddress() != null && !contact.getAddress().isBlank() ) {
                update( "INSERT INTO contract_parameter_type_6 (cid, pid, email, name) VALUES (?, ?, ?, ?)", contractId,
                        value.getEntityAttrSpecId(), contact.getAddress().trim(), contact.getName() == null ? "" : contact.getName().trim() );
            }
        }
    }

    public void updateList( int contractId, EntityAttrList value ) throws SQLException {
        delete( "contract_parameter_type_4", contractId, value.getEntityAttrSpecId() );
        // A negative value only clears the parameter. Value 0 stores the custom text, and a
        // positive item id stores an empty custom_value so no earlier custom text remains.
        if( value.getValue() >= 0 ) {
            update( "INSERT INTO contract_parameter_type_4 (cid, pid, val, custom_value) VALUES (?, ?, ?, ?)", contractId,
                    value.getEntityAttrSpecId(), value.getValue(), value.getValue() == 0 ? value.getCustomValue() : "" );
        }
    }

    public void updateMultiList( int contractId, EntityAttrMultiList value ) throws SQLException {
        delete( "contract_parameter_type_7", contractId, value.getEntityAttrSpecId() );
        for( IdTitle item : value.getValueList() ) {
            // Each item gets its own row. A negative id marks custom text, so it is clamped to -1
            // and its title goes to custom_value, while a list item id is stored with an empty
            // custom_value. For example, items 5 and -42 "Other" become rows (5, "") and (-1,
            // "Other").
            update( "INSERT INTO contract_parameter_type_7 (cid, pid, val, custom_value) VALUES (?, ?, ?, ?)", contractId,
                    value.getEntityAttrSpecId(), Math.max( item.getId(), -1 ), item.getId() < 0 ? item.getTitle() : "" );
        }
    }

    /**
     * Сохраняет адрес; строку адреса address составляет сам.
     */
    public void updateAddress( int contractId, EntityAttrAddress value, String address ) throws SQLException {
        delete( "contract_parameter_type_2", contractId, value.getEntityAttrSpecId() );
        // Without a positive house id the old address is deleted and nothing is written, which is
        // how an address gets cleared; the address text is stored as passed in.
        if( value.getHouseId() > 0 ) {
            update( "INSERT INTO contract_parameter_type_2 (cid, pid, hid, flat, room, pod, floor, comment, address) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    contractId, value.getEntityAttrSpecId(), value.getHouseId(), value.getFlat(), value.getRoom(), value.getPod(),
                    value.getFloor(), value.getComment(), address );
        }
    }

    public List<ContractParameterListItem> listItems( int parameterId ) throws SQLException {
        List<ContractParameterListItem> result = new ArrayList<>();
        // Items come in sort then id order; in_use is passed through as a flag and does not filter
        // the list.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, in_use FROM contract_parameter_list_value WHERE pid=? ORDER BY sort, id" ) ) {
            ps.setInt( 1, parameterId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    ContractParameterListItem item = new ContractParameterListItem();
                    item.setId( rs.getInt( 1 ) );
                    item.setTitle( rs.getString( 2 ) );
                    item.setInUse( rs.getBoolean( 3 ) );
                    result.add( item );
                }
            }
        }
        return result;
    }

    public List<ContractParameterMultiListItem> multiListItems( int parameterId ) throws SQLException {
        List<ContractParameterMultiListItem> result = new ArrayList<>();
        // Multi-list choices come from the same contract_parameter_list_value rows as list
        // choices, copied field by field from listItems.
        for( ContractParameterListItem item : listItems( parameterId ) ) {
            ContractParameterMultiListItem multiItem = new ContractParameterMultiListItem();
            multiItem.setId( item.getId() );
            multiItem.setTitle( item.getTitle() );
            multiItem.setInUse( item.isInUse() );
            result.add( multiItem );
        }
        return result;
    }

    private ResultSet select( String query, int contractId, int parameterId ) throws SQLException {
        // An empty suffix leaves the rows unsorted; this form serves the cases where only the
        // first row is read.
        return select( query, contractId, parameterId, "" );
    }

    /**
     * Строки значения параметра (таблица в query - под именем p); ResultSet при закрытии закрывает и свой запрос.
     */
    private ResultSet select( String query, int contractId, int parameterId, String order ) throws SQLException {
        // The filter is appended right after the caller's text, so query must end with its table
        // or join aliased p and carry no WHERE of its own; order follows the filter.
        PreparedStatement ps = con.prepareStatement( query + " WHERE p.cid=? AND p.pid=?" + order );
        ps.closeOnCompletion();
        ps.setInt( 1, contractId );
        ps.setInt( 2, parameterId );
        return ps.executeQuery();
    }

    private void delete( String table, int contractId, int parameterId ) throws SQLException {
        // Removes every row of the parameter for the contract; each update method calls this
        // before inserting, so values are replaced as a whole.
        update( "DELETE FROM " + table + " WHERE cid=? AND pid=?", contractId, parameterId );
    }

    private void update( String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            for( int i = 0; i < values.length; i++ ) {
                // Values bind to placeholders 1..n in the order given, and setObject lets the
                // driver pick the SQL type, so the argument order must match the query text.
                ps.setObject( i + 1, values[i] );
            }
            ps.executeUpdate();
        }
    }
}
