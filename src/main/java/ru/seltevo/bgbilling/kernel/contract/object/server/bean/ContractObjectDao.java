/*
 * Reads and writes contract-object data through the one JDBC connection given at construction:
 * parameter definitions and their list values, object types, a contract's objects, parameter
 * values, status history and module entities. Each public method builds its SQL and passes it to
 * the private helpers list, update or insert, which bind arguments by position through prepare and
 * close their own statements. Row lambdas or the param, type and object mappers turn each result
 * row into a bean, and first narrows a list to its first element or null. A bean id of zero or
 * less means insert, a positive id means update.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectStatus;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Объекты договоров в БД: типы (contract_object_type), параметры (contract_object_param) и значения
 * их списков, объекты (contract_object), значения их параметров, статусы и сущности модулей.
 */
public class ContractObjectDao {

    /** Тип параметра "список". */
    public static final int TYPE_LIST = 4;

    /**
     * Maps the row the cursor is on to one result; list moves the cursor, so an implementation
     * only reads columns and must not call next.
     */
    private interface Row<T> {

        T get( ResultSet rs ) throws SQLException;
    }

    /**
     * Shared by every statement this DAO prepares; statements and result sets are closed here, but
     * the connection never is, so its lifetime stays with whoever passed it in.
     */
    private final Connection con;

    public ContractObjectDao( Connection con ) {
        this.con = con;
    }

    /**
     * With onlyLists true the constant is spliced into the SQL as WHERE type=4, so only list-type
     * parameters come back; the column order matches what the param mapper reads by index.
     */
    public List<ObjectParameterGroupAttr> paramList( boolean onlyLists ) throws SQLException {
        return list( "SELECT id, title, type, comment, history FROM contract_object_param" + (onlyLists ? " WHERE type=" + TYPE_LIST : "")
                     + " ORDER BY title", this::param );
    }

    /**
     * Yields null when no parameter has this id, because first returns null for an empty list.
     */
    public ObjectParameterGroupAttr paramGet( int id ) throws SQLException {
        return first( list( "SELECT id, title, type, comment, history FROM contract_object_param WHERE id=?", this::param, id ) );
    }

    /**
     * Сохраняет параметр; false - изменяемого параметра нет. Тип существующего параметра не меняется.
     */
    public boolean paramUpdate( ObjectParameterGroupAttr p ) throws SQLException {
        // A new parameter is always reported as saved; the generated key is not passed back.
        if( p.getId() <= 0 ) {
            insert( "INSERT INTO contract_object_param (title, type, comment, history) VALUES (?, ?, ?, ?)", p.getTitle(), p.getType(),
                    p.getComment(), p.isHistory() );
            return true;
        }
        // Zero affected rows means no parameter has this id, and the service reports that as not
        // found.
        return update( "UPDATE contract_object_param SET title=?, comment=?, history=? WHERE id=?", p.getTitle(), p.getComment(),
                       p.isHistory(), p.getId() ) > 0;
    }

    public void paramDelete( int id ) throws SQLException {
        // Removes the definition first, then the list values and the per-object values tied to it
        // by pid.
        update( "DELETE FROM contract_object_param WHERE id=?", id );
        update( "DELETE FROM contract_object_param_list_value WHERE pid=?", id );
        update( "DELETE FROM contract_object_param_value WHERE pid=?", id );
    }

    public List<ListValue> listValues( int paramId ) throws SQLException {
        // Each ListValue carries its owning parameter id from pid, so it can go back through
        // listValueUpdate as it is.
        return list( "SELECT id, title, pid FROM contract_object_param_list_value WHERE pid=? ORDER BY title",
                     rs -> new ListValue( rs.getInt( 1 ), rs.getString( 2 ) ).setParamId( rs.getInt( 3 ) ), paramId );
    }

    public void listValueUpdate( ListValue value ) throws SQLException {
        if( value.getId() <= 0 ) {
            insert( "INSERT INTO contract_object_param_list_value (pid, title) VALUES (?, ?)", value.getParamId(), value.getTitle() );
        }
        else {
            // pid is rewritten together with the title, so an update can move a value to another
            // parameter.
            update( "UPDATE contract_object_param_list_value SET title=?, pid=? WHERE id=?", value.getTitle(), value.getParamId(), value.getId() );
        }
    }

    public void listValueDelete( int id ) throws SQLException {
        update( "DELETE FROM contract_object_param_list_value WHERE id=?", id );
    }

    public List<ObjectType> typeList( boolean excludeHidden ) throws SQLException {
        // excludeHidden adds WHERE hidden=0, keeping only types not flagged hidden.
        return list( "SELECT id, title, name_makros, comment, hidden, modules FROM contract_object_type"
                     + (excludeHidden ? " WHERE hidden=0" : "") + " ORDER BY title", this::type );
    }

    public ObjectType typeGet( int id ) throws SQLException {
        return first( list( "SELECT id, title, name_makros, comment, hidden, modules FROM contract_object_type WHERE id=?", this::type, id ) );
    }

    public void typeUpdate( ObjectType t ) throws SQLException {
        // The module ids are stored as one string column made by Utils.toString; the type mapper
        // reads them back with Utils.toIntegerList, so the two formats must stay in step.
        String modules = Utils.toString( t.getModuleList() );
        if( t.getId() <= 0 ) {
            insert( "INSERT INTO contract_object_type (title, name_makros, comment, hidden, modules) VALUES (?, ?, ?, ?, ?)", t.getTitle(),
                    t.getNameMakros(), t.getComment(), t.isHidden(), modules );
        }
        else {
            update( "UPDATE contract_object_type SET title=?, name_makros=?, comment=?, hidden=?, modules=? WHERE id=?", t.getTitle(),
                    t.getNameMakros(), t.getComment(), t.isHidden(), modules, t.getId() );
        }
    }

    public void typeDelete( int id ) throws SQLException {
        update( "DELETE FROM contract_object_type WHERE id=?", id );
    }

    public List<ContractObject> objectList( int contractId ) throws SQLException {
        // LEFT JOIN keeps objects whose type row is gone; their type title is then null.
        return list( "SELECT o.id, o.title, o.type_id, t.title, o.date1, o.date2 FROM contract_object AS o"
                     + " LEFT JOIN contract_object_type AS t ON t.id=o.type_id WHERE o.cid=? ORDER BY o.id", this::object, contractId );
    }

    public ContractObject objectGet( int contractId, int objectId ) throws SQLException {
        // The cid condition makes this return null for an object that exists but belongs to
        // another contract; the service's object() helper relies on that as its ownership check.
        return first( list( "SELECT o.id, o.title, o.type_id, t.title, o.date1, o.date2 FROM contract_object AS o"
                            + " LEFT JOIN contract_object_type AS t ON t.id=o.type_id WHERE o.cid=? AND o.id=?", this::object, contractId, objectId ) );
    }

    /**
     * Создаёт (код 0) или изменяет объект; его код.
     */
    public int objectUpdate( int contractId, ContractObject o ) throws SQLException {
        // Only this insert writes type_id; the UPDATE below leaves an object's type as it was. The
        // insert yields 0 if the driver returned no key.
        if( o.getId() <= 0 ) {
            return insert( "INSERT INTO contract_object (cid, type_id, title, date1, date2) VALUES (?, ?, ?, ?, ?)", contractId, o.getTypeId(),
                           o.getTitle(), sqlDate( o.getDateFrom() ), sqlDate( o.getDateTo() ) );
        }
        // Matching on both id and cid limits the change to this contract's objects.
        update( "UPDATE contract_object SET title=?, date1=?, date2=? WHERE id=? AND cid=?", o.getTitle(), sqlDate( o.getDateFrom() ),
                sqlDate( o.getDateTo() ), o.getId(), contractId );
        return o.getId();
    }

    /**
     * Модули типа объекта (экземпляры из таблицы module) с сущностями, привязанными к объекту.
     */
    public List<ContractObjectModuleDTO> moduleList( int objectId, ObjectType type ) throws SQLException {
        List<ContractObjectModuleDTO> result = new ArrayList<>();
        // Modules come back in the order of the type's module list; an id with no row in module is
        // skipped.
        for( int moduleId : type.getModuleList() ) {
            ContractObjectModuleDTO dto = first( list( "SELECT id, name, title FROM module WHERE id=?", rs -> {
                ContractObjectModuleDTO m = new ContractObjectModuleDTO();
                m.setModuleId( rs.getInt( 1 ) );
                m.setModule( rs.getString( 2 ) );
                m.setTitle( rs.getString( 3 ) );
                // The client package is derived from the module name, e.g. a module named inet
                // gives ru.seltevo.bgbilling.modules.inet.client.
                m.setClientPackage( "ru.seltevo.bgbilling.modules." + rs.getString( 2 ) + ".client" );
                return m;
            }, moduleId ) );
            if( dto != null ) {
                // Entities are those tied to both this object and this module, in id order; each
                // period is rendered as text from date1 and date2 by TimeUtils.formatPeriod.
                dto.setModuleEntities( list( "SELECT name, data, date1, date2, comment FROM contract_object_module WHERE object_id=? AND module_id=? ORDER BY id",
                                             rs -> {
                                                 ModuleEntity e = new ModuleEntity();
                                                 e.setName( rs.getString( 1 ) );
                                                 e.setData( rs.getString( 2 ) );
                                                 e.setPeriod( TimeUtils.formatPeriod( rs.getDate( 3 ), rs.getDate( 4 ) ) );
                                                 e.setComment( rs.getString( 5 ) );
                                                 return e;
                                             }, objectId, moduleId ) );
                result.add( dto );
            }
        }
        return result;
    }

    /**
     * Параметры объекта со значениями строкой: у списка - название значения справочника или своё значение.
     */
    public List<ContractParameter> paramValueList( int objectId ) throws SQLException {
        // Both joins are LEFT and the object filter sits in the value join's ON clause, so every
        // parameter appears once even when the object has no value for it. For a list parameter
        // val '0' selects custom_value, and any other val is a list-value id resolved to its
        // title; e.g. val 7 with list row 7 titled Red gives Red, val 0 with custom_value abc
        // gives abc. Text parameters return val as stored.
        return list( "SELECT p.id, p.title, p.type, IF(p.type=" + TYPE_LIST + ", IF(v.val='0', v.custom_value, l.title), v.val)"
                     + " FROM contract_object_param AS p LEFT JOIN contract_object_param_value AS v ON v.pid=p.id AND v.object_id=?"
                     + " LEFT JOIN contract_object_param_list_value AS l ON p.type=" + TYPE_LIST + " AND l.id=v.val ORDER BY p.title", rs -> {
                         ContractParameter p = new ContractParameter();
                         p.setId( rs.getInt( 1 ) );
                         p.setTitle( rs.getString( 2 ) );
                         p.setType( rs.getInt( 3 ) );
                         // A missing value, meaning no row or no matching list title, becomes an
                         // empty string rather than null.
                         p.setValue( rs.getString( 4 ) == null ? "" : rs.getString( 4 ) );
                         return p;
                     }, objectId );
    }

    /**
     * Значение параметра объекта {val, custom_value, название значения справочника}, либо null.
     */
    public String[] paramValueGet( int objectId, int paramId ) throws SQLException {
        // The list-value join is not limited to list parameters; the service reads element 2 only
        // for list parameters. No stored row gives null.
        return first( list( "SELECT v.val, v.custom_value, l.title FROM contract_object_param_value AS v"
                            + " LEFT JOIN contract_object_param_list_value AS l ON l.id=v.val WHERE v.object_id=? AND v.pid=?",
                            rs -> new String[] { rs.getString( 1 ), rs.getString( 2 ), rs.getString( 3 ) }, objectId, paramId ) );
    }

    /**
     * Заменяет значение параметра объекта; value null - удаляет его.
     */
    public void paramValueUpdate( int objectId, int paramId, String value, String customValue ) throws SQLException {
        // Replacing is done as delete then insert, so this method leaves at most one row per
        // object and parameter, and a null value leaves none.
        update( "DELETE FROM contract_object_param_value WHERE object_id=? AND pid=?", objectId, paramId );
        if( value != null ) {
            update( "INSERT INTO contract_object_param_value (object_id, pid, val, custom_value) VALUES (?, ?, ?, ?)", objectId, paramId, value,
                    customValue );
        }
    }

    public List<ObjectStatus> statusList( int objectId ) throws SQLException {
        // Newest first: by start date descending, then by id descending among statuses starting
        // the same day. LEFT JOIN keeps rows whose status id has no title.
        return list( "SELECT s.status_id, c.title, s.date1, s.date2, s.comment FROM contract_object_status AS s"
                     + " LEFT JOIN contract_status_list AS c ON c.id=s.status_id WHERE s.object_id=? ORDER BY s.date1 DESC, s.id DESC", rs -> {
                         ObjectStatus s = new ObjectStatus();
                         s.setStatusId( rs.getInt( 1 ) );
                         s.setTitle( rs.getString( 2 ) );
                         s.setDateFrom( rs.getDate( 3 ) );
                         s.setDateTo( rs.getDate( 4 ) );
                         s.setComment( rs.getString( 5 ) );
                         return s;
                     }, objectId );
    }

    public void statusChange( int objectId, int statusId, Date dateFrom, String comment ) throws SQLException {
        java.sql.Date date = sqlDate( dateFrom );
        // Ends the open period (date2 NULL) on the day before the new status starts, then opens
        // the new status with no end date; e.g. a status starting on the 10th closes the previous
        // one on the 9th.
        update( "UPDATE contract_object_status SET date2=DATE_SUB(?, INTERVAL 1 DAY) WHERE object_id=? AND date2 IS NULL", date, objectId );
        // A null comment is stored as an empty string.
        insert( "INSERT INTO contract_object_status (object_id, status_id, date1, comment) VALUES (?, ?, ?, ?)", objectId, statusId, date,
                comment == null ? "" : comment );
    }

    /**
     * Column order must match the SELECT lists of paramList and paramGet: id, title, type,
     * comment, history.
     */
    private ObjectParameterGroupAttr param( ResultSet rs ) throws SQLException {
        ObjectParameterGroupAttr p = new ObjectParameterGroupAttr();
        p.setId( rs.getInt( 1 ) );
        p.setTitle( rs.getString( 2 ) );
        p.setType( rs.getInt( 3 ) );
        p.setComment( rs.getString( 4 ) );
        p.setHistory( rs.getBoolean( 5 ) );
        return p;
    }

    /**
     * Column order must match typeList and typeGet; column 6 is the stored module id string.
     */
    private ObjectType type( ResultSet rs ) throws SQLException {
        ObjectType t = new ObjectType();
        t.setId( rs.getInt( 1 ) );
        t.setTitle( rs.getString( 2 ) );
        t.setNameMakros( rs.getString( 3 ) );
        t.setComment( rs.getString( 4 ) );
        t.setHidden( rs.getBoolean( 5 ) );
        t.setModuleList( Utils.toIntegerList( rs.getString( 6 ) ) );
        return t;
    }

    /**
     * Column 4 is the type title from the LEFT JOIN and may be null.
     */
    private ContractObject object( ResultSet rs ) throws SQLException {
        ContractObject o = new ContractObject();
        o.setId( rs.getInt( 1 ) );
        o.setTitle( rs.getString( 2 ) );
        o.setTypeId( rs.getInt( 3 ) );
        o.setTypeTitle( rs.getString( 4 ) );
        o.setDateFrom( rs.getDate( 5 ) );
        o.setDateTo( rs.getDate( 6 ) );
        return o;
    }

    /**
     * Every date this DAO writes passes through here.
     */
    private static java.sql.Date sqlDate( Date date ) {
        return TimeUtils.convertDateToSqlDate( date );
    }

    private static <T> T first( List<T> list ) {
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Runs the query and collects one mapped element per row; the statement and result set are
     * closed even if mapping throws.
     */
    private <T> List<T> list( String query, Row<T> row, Object... values ) throws SQLException {
        List<T> result = new ArrayList<>();
        try( PreparedStatement ps = prepare( query, Statement.NO_GENERATED_KEYS, values ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( row.get( rs ) );
            }
        }
        return result;
    }

    /**
     * Returns the affected-row count, which paramUpdate uses to spot a missing parameter.
     */
    private int update( String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = prepare( query, Statement.NO_GENERATED_KEYS, values ) ) {
            return ps.executeUpdate();
        }
    }

    /**
     * Добавляет строку; её код.
     */
    private int insert( String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = prepare( query, Statement.RETURN_GENERATED_KEYS, values ) ) {
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() ) {
                // Only the first column of the first generated-key row is read; with no key the
                // result is 0.
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    /**
     * Binds values in order to placeholders 1, 2, and so on, so their count and order must match
     * the ? marks in the query; setObject leaves the SQL type choice to the driver.
     */
    private PreparedStatement prepare( String query, int keys, Object... values ) throws SQLException {
        PreparedStatement ps = con.prepareStatement( query, keys );
        for( int i = 0; i < values.length; i++ ) {
            ps.setObject( i + 1, values[i] );
        }
        return ps;
    }
}
