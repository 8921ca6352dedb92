/*
 * Stores IPv4 address ranges in a per-module table named ip_resource_range_ plus the module id,
 * with each row holding a category, optional start and end dates and numeric bounds ip1..ip2. The
 * base constructor fixes the connection and table name, and every query here builds on that table
 * name. The list and iterator reads share addFilters for the WHERE clause and getResourceFromRs
 * for mapping rows. The id-based methods take comma-separated id strings, which parseIds and
 * placeholders turn into a bound IN list. checkResource rejects a range that overlaps one active
 * on a date, and installModule and uninstallModule create and drop the module's tables.
 */
package seltevo.billing.server.admin.resource.bean.ip;

import seltevo.billing.server.admin.resource.bean.ResourceManager;
import seltevo.billing.server.util.Iter;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Abstract, so a subclass supplies any remaining behaviour; the table name and row mapping are
 * fixed here.
 */
public abstract class IPResourceRangeManager extends ResourceManager<IPResourceRange> {

    /**
     * The base constructor calls getTableName, so tableName becomes ip_resource_range_ plus mid
     * before any method runs.
     */
    public IPResourceRangeManager(Connection con, int mid) {
	super(con, mid);
    }

    @Override
    public void updateResource(IPResourceRange range) throws SQLException {
	Objects.requireNonNull(range);

	// An id above zero means the range already exists and is updated; zero or a negative id
	// inserts a new row.
	boolean update = range.getId() > 0;
	// Both branches use MySQL's "SET" form of INSERT.
	String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET date1=?, date2=?, ip1=?, ip2=?, category_id=?"
		+ (update ? " WHERE id=?" : "");
	try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
	    int index = 1;
	    ps.setDate(index++, TimeUtils.convertDateToSqlDate(range.getDateFrom()));
	    ps.setDate(index++, TimeUtils.convertDateToSqlDate(range.getDateTo()));
	    ps.setLong(index++, range.getIp1());
	    ps.setLong(index++, range.getIp2());
	    ps.setInt(index++, range.getCategoryId());
	    if (update) {
		ps.setInt(index++, range.getId());
	    }
	    ps.executeUpdate();
	    // After an insert, the generated key is written back into the range, so the caller's
	    // object carries its new id.
	    if (!update) {
		range.setId(ServerUtils.lastInsertId(ps));
	    }
	}
    }

    /**
     * Возвращает список ресурсов, содержащихся в категории и удовлетвояющих
     * фильтру по диапазону адресов.
     * 
     * @param categoryId
     *            категория
     * @param ip1
     *            начало диапазона или адрес сети
     * @param ip2
     *            конец диапазона или размерность маски
     * @param mask
     *            искать по маске
     * @return список ресурсов
     * @throws SQLException
     *             если что-то случилось
     */
    public List<IPResourceRange> getResourceList(int categoryId, long ip1, long ip2, boolean mask) throws SQLException {
	List<IPResourceRange> result = new ArrayList<IPResourceRange>();

	// The always-true condition lets addFilters append every filter with a leading AND, whether or
	// not any filter applies.
	StringBuilder query = new StringBuilder().append("SELECT * FROM ").append(tableName).append(" WHERE 1>0 ");
	addFilters(categoryId, ip1, ip2, query, mask);
	query.append(" ORDER BY ip1");

	try (PreparedStatement ps = con.prepareStatement(query.toString());
		ResultSet rs = ps.executeQuery()) {
	    while (rs.next()) {
		result.add(getResourceFromRs(rs));
	    }
	}
	return result;
    }

    @Override
    protected IPResourceRange getResourceFromRs(ResultSet rs) throws SQLException {
	IPResourceRange result = new IPResourceRange();
	loadStandartResourceFromRs(rs, result);

	result.setIp1(rs.getLong("ip1"));
	result.setIp2(rs.getLong("ip2"));

	return result;
    }

    /**
     * In mask mode ip2 is the prefix length, not an end address, and the shift is 32 minus it. For
     * example, with ip2=24 the shift is 8, so a range matches only when both ip1 and ip2 share
     * their top 24 bits with the network in ip1. A zero ip1 disables the mask filter.
     */
    protected void addFilters(int categoryId, long ip1, long ip2, StringBuilder query, boolean mask) {
	if (categoryId > 0) {
	    query.append(" AND category_id=");
	    query.append(categoryId);
	}
	if (mask) {
	    if (ip1 != 0) {
		query.append(" AND (ip1>>" + (32 - ip2) + ") = (" + ip1 + ">>" + (32 - ip2) + ")");
		query.append(" AND (ip2>>" + (32 - ip2) + ") = (" + ip1 + ">>" + (32 - ip2) + ")");
	    }
	} else {
	    // In range mode the filter applies only when ip2 is non-zero. It keeps ranges that overlap
	    // [ip1, ip2]: a stored range starting at or before ip2 and ending at or after ip1.
	    if (ip2 != 0) {
		query.append(" AND ip1<=" + ip2 + " AND ip2>=" + ip1);
	    }
	}
    }

    @Override
    protected String getTableName() {
	return "ip_resource_range";
    }

    /**
     * Finds any stored range overlapping [ip1, ip2] that is active on the given date, where a NULL
     * date1 or date2 counts as open-ended. Only the first match is reported, as a
     * BGMessageException; the method returns normally when nothing overlaps.
     */
    public void checkResource(long ip1, long ip2, Calendar date) throws Exception {
	String query = "SELECT ip1, ip2 FROM " + tableName
		+ " WHERE (?<=ip2) AND (?>=ip1) AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";

	try (PreparedStatement ps = con.prepareStatement(query)) {
	    int index = 1;

	    // The first two parameters are swapped relative to the columns on purpose: the new start
	    // is compared with the stored end and the new end with the stored start, which is the
	    // interval overlap test.
	    ps.setLong(index++, ip1);
	    ps.setLong(index++, ip2);

	    ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date));
	    ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date));

	    try (ResultSet rs = ps.executeQuery()) {
		if (rs.next()) {
		    long rangeIp1 = rs.getLong(1);
		    long rangeIp2 = rs.getLong(2);
		    throw new BGMessageException("Диапазон " + IPUtils.convertLongIpToString(ip1) + "-" + IPUtils.convertLongIpToString(ip2)
			    + " пересекается с диапазоном " + IPUtils.convertLongIpToString(rangeIp1) + "-"
			    + IPUtils.convertLongIpToString(rangeIp2) + " на указанную дату!");
		}
	    }
	}
    }

    /**
     * Only date1 is set, so the new range has no end date. SQL errors are passed to the caller.
     */
    public void addResources(int categoryId, Calendar date, long ip1, long ip2) throws SQLException {
	// Unlike updateResource, this insert does not read back the generated id.
	Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
	StringBuilder sb = new StringBuilder();

	sb.append("INSERT INTO ").append(tableName).append(" (date1, category_id, ip1, ip2) VALUES (?,?,?,?)");
	try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
	    ps.setDate(1, sqlDate);
	    ps.setInt(2, categoryId);
	    ps.setLong(3, ip1);
	    ps.setLong(4, ip2);

	    ps.executeUpdate();
	}
    }

    @Override
    public void deleteResource(String id) throws SQLException {
	// The base class's parseIds and placeholders are private, so this class keeps its own copies
	// of both.
	int[] idList = parseIds(id);
	String query = "DELETE FROM " + tableName + " WHERE id IN(" + placeholders(idList.length) + ")";
	try (PreparedStatement ps = con.prepareStatement(query)) {
	    int index = 1;
	    for (int value : idList) {
		ps.setInt(index++, value);
	    }
	    ps.executeUpdate();
	}
    }

    /**
     * Возвращает итератор для ресурсов, содержащихся в категории и
     * удовлетвояющих фильтру по диапазону адресов.
     * 
     * @param categoryId
     *            категория
     * @param ip1
     *            начало диапазона или адрес сети
     * @param ip2
     *            конец диапазона или размерность маски
     * @param mask
     *            искать по маске
     * @return итератор для ресурсов
     * @throws SQLException
     *             если что-то случилось
     */
    public Iterable<IPResourceRange> getResourceIterator(int categoryId, long ip1, long ip2, boolean mask) throws SQLException {
	StringBuilder query = new StringBuilder();

	query.append("SELECT * FROM ");
	query.append(tableName);
	query.append(" WHERE 1>0 ");
	addFilters(categoryId, ip1, ip2, query, mask);
	query.append(" ORDER BY ip1");

	// The statement and result set stay open here and are handed to the iterator, which reads rows
	// lazily through getResourceFromRs.
	PreparedStatement ps = con.prepareStatement(query.toString());
	ResultSet rs = ps.executeQuery();

	return new Iter.ResultSetIterator<IPResourceRange>(rs, new Iter.LoadFromRS<IPResourceRange>() {

	    @Override
	    public IPResourceRange getFromRS(ResultSet rs) throws SQLException {
		return IPResourceRangeManager.this.getResourceFromRs(rs);
	    }
	}, ps);
    }

    public void updateResourcePeriod(String ids, Calendar date1, Calendar date2) throws SQLException {
	int[] idList = parseIds(ids);
	String query = "UPDATE " + tableName + " SET date1=?, date2=? WHERE id IN(" + placeholders(idList.length) + ")";
	try (PreparedStatement ps = con.prepareStatement(query)) {
	    ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
	    ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
	    // The two date parameters take slots 1 and 2, so id binding starts at 3.
	    int index = 3;
	    for (int value : idList) {
		ps.setInt(index++, value);
	    }
	    ps.executeUpdate();
	}
    }

    public List<IPResourceRange> getResourceListByIds(String ids) throws SQLException {
	List<IPResourceRange> result = new ArrayList<IPResourceRange>();

	int[] idList = parseIds(ids);
	String query = "SELECT * FROM " + tableName + " WHERE id IN (" + placeholders(idList.length) + ")";
	try (PreparedStatement ps = con.prepareStatement(query)) {
	    int index = 1;
	    for (int value : idList) {
		ps.setInt(index++, value);
	    }
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) {
		    result.add(getResourceFromRs(rs));
		}
	    }
	}
	return result;
    }

    private static int[] parseIds(String ids) throws SQLException {
	// A null string becomes "null" and an empty string becomes one empty part, so both fail
	// parsing and raise SQLException. Spaces around ids are trimmed, and trailing commas are
	// dropped by split. For example, " 3, 7," gives {3, 7}.
	String[] parts = String.valueOf(ids).split(",");
	int[] result = new int[parts.length];
	for (int i = 0; i < parts.length; i++) {
	    try {
		result[i] = Integer.parseInt(parts[i].trim());
	    } catch (NumberFormatException e) {
		throw new SQLException("Invalid id: " + parts[i], e);
	    }
	}
	return result;
    }

    /**
     * Builds one placeholder per id, for example count 3 gives "?,?,?". A count of zero gives an
     * empty string, but parseIds never returns an empty array.
     */
    private static String placeholders(int count) {
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < count; i++) {
	    sb.append(i > 0 ? ",?" : "?");
	}
	return sb.toString();
    }

    /**
     * Returns null when no row has the id; if several rows came back, the last one would win.
     */
    public IPResourceRange getResource(int id) throws SQLException {
	IPResourceRange result = null;
	String query = "SELECT * FROM " + tableName + " WHERE id=?";
	try (PreparedStatement ps = con.prepareStatement(query)) {
	    ps.setInt(1, id);

	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) {
		    result = getResourceFromRs(rs);
		}
	    }
	}
	return result;
    }

    /**
     * Reads columns by qualified labels such as ruse.date1 and contract.title, so the caller's
     * query must join a table aliased ruse with the contract table.
     */
    protected IPResourceRangeUse getResourceUseFromRs(ResultSet rs) throws SQLException {
	IPResourceRangeUse ruse = new IPResourceRangeUse();
	ruse.setResourceId(rs.getInt("resource_id"));
	ruse.setDateFrom(rs.getDate("ruse.date1"));
	ruse.setDateTo(rs.getDate("ruse.date2"));
	ruse.setContractId(rs.getInt("contract.id"));
	ruse.setContractTitle(rs.getString("contract.title"));
	ruse.setContractComment(rs.getString("contract.comment"));
	ruse.setItemId(rs.getInt("item_id"));
	return ruse;
    }

    /**
     * Creates the category and range tables with the mid suffix; the range table name matches
     * tableName. The range index covers category, dates and bounds, which are the columns the
     * filters query.
     */
    public void installModule() throws SQLException {
	try (Statement st = con.createStatement()) {
	    String query = "CREATE TABLE  ip_resource_category_" + mid
		    + "(id int(11) NOT NULL auto_increment, title varchar(200) NOT NULL, comment varchar(250) NOT NULL, parent_id int(11) NOT NULL, PRIMARY KEY  (id) )";
	    st.executeUpdate(query);
	    query = "CREATE TABLE  ip_resource_range_" + mid
		    + "(id int(11) NOT NULL auto_increment, category_id int(11) NOT NULL, date1 date default NULL, date2 date default NULL, ip1 bigint(20) NOT NULL, ip2 bigint(20) NOT NULL, PRIMARY KEY  (id), KEY idx (category_id, date1, date2, ip1, ip2) )";
	    st.executeUpdate(query);
	}
    }

    /**
     * Drops four mid-suffixed tables, which includes ip_resource and ip_resource_use, tables that
     * installModule does not create.
     */
    public void uninstallModule() throws SQLException {
	ServerUtils.dropExistTable(con, "ip_resource_category_" + mid);
	ServerUtils.dropExistTable(con, "ip_resource_range_" + mid);
	ServerUtils.dropExistTable(con, "ip_resource_" + mid);
	ServerUtils.dropExistTable(con, "ip_resource_use_" + mid);
    }
}
