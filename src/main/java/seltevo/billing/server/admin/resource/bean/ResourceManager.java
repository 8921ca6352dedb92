package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Менеджер для работы с таблицами из модуля "пул ресурсов".
 * 
 */
public abstract class ResourceManager<T extends Resource> {

    protected Connection con;
    protected int mid;
    protected String tableName;

    public ResourceManager(Connection con, int mid) {
	this.con = con;
	this.mid = mid;
	// The table name is fixed once here from getTableName() and the module id, e.g.
	// "ip_resource_range" and mid 3 give "ip_resource_range_3". The subclass method runs before
	// the subclass constructor body, so it must not read subclass fields.
	this.tableName = getTableName() + "_" + mid;
    }

    /**
     * Добавляет/изменяет ресурс.
     * 
     * @param resource
     *            ресурс
     * @throws SQLException
     *             если что-то случилось
     */
    public abstract void updateResource(T resource) throws SQLException;

    /**
     * Изменяет категорию нескольких ресурсов
     * 
     * @param ids
     *            строка с id ресурсов через запятую
     * @param categoryId
     *            категория
     * @throws SQLException
     *             если что-то случилось =(
     */
    public void changeResourceCategory(String ids, int categoryId) throws SQLException {
	int[] idList = parseIds(ids);
	// Ids go in as bound parameters, one "?" per id. Only the table name is concatenated.
	String query = "UPDATE " + tableName + " SET category_id=? WHERE id IN (" + placeholders(idList.length) + ")";
	try (PreparedStatement ps = con.prepareStatement(query)) {
	    int index = 1;
	    ps.setInt(index++, categoryId);
	    for (int value : idList) {
		ps.setInt(index++, value);
	    }
	    ps.executeUpdate();
	}
    }

    private static int[] parseIds(String ids) throws SQLException {
	// String.valueOf turns null into "null", which then fails parsing as an id. An empty string
	// gives one empty part and also fails, so an empty IN () list is never built.
	String[] parts = String.valueOf(ids).split(",");
	int[] result = new int[parts.length];
	for (int i = 0; i < parts.length; i++) {
	    try {
		result[i] = Integer.parseInt(parts[i].trim());
	    } catch (NumberFormatException e) {
		// A bad id is reported as an SQLException so callers handle it like any other database
		// error.
		throw new SQLException("Invalid id: " + parts[i], e);
	    }
	}
	return result;
    }

    private static String placeholders(int count) {
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < count; i++) {
	    // count 3 gives "?,?,?"; count 0 gives an empty string.
	    sb.append(i > 0 ? ",?" : "?");
	}
	return sb.toString();
    }

    /**
     * Возвращает кол-во ресурсов, содержащихся в категории.
     * 
     * @param categoryId
     *            категория
     * @return кол-во ресурсов
     * @throws SQLException
     *             если что-то случилось
     */
    public int getResourceCount(int categoryId) throws SQLException {
	int result = 0;
	String query = "SELECT COUNT(*) FROM " + tableName + " WHERE category_id=?";
	try (PreparedStatement ps = con.prepareStatement(query)) {
	    ps.setInt(1, categoryId);
	    try (ResultSet rs = ps.executeQuery()) {
		// COUNT(*) returns one row; the initial 0 only matters if the driver returns none.
		if (rs.next()) {
		    result = rs.getInt(1);
		}
	    }
	}
	return result;
    }

    /**
     * Удаляет ресурсы.
     * 
     * @param id
     *            id ресурсов, либо их строка через запятую
     * @throws SQLException
     *             если что-то случилось
     */
    public void deleteResource(String id) throws SQLException {
	int[] idList = parseIds(id);
	String query = "DELETE FROM " + tableName + " WHERE id IN (" + placeholders(idList.length) + ")";
	try (PreparedStatement ps = con.prepareStatement(query)) {
	    int index = 1;
	    for (int value : idList) {
		ps.setInt(index++, value);
	    }
	    ps.executeUpdate();
	}
    }

    /**
     * @return имя таблицы с ресурсами
     */
    protected abstract String getTableName();

    /**
     * Фабрика для создания конкретного менеджера по имени модуля.
     * 
     * @param module
     *            имя модуля
     * @param con
     *            соединение с БД
     * @param mid
     *            id модуля
     * @return конкретный менеджер
     */
    public static ResourceManager<?> newResourceManager(String module, Connection con, int mid) throws BGException {
	try {
	    Class<?> clazz = null;
	    if ("ipn".equals(module)) {
		clazz = Class.forName("ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager");
	    } else if ("dialup".equals(module)) {
		clazz = Class.forName("seltevo.billing.server.dialup.bean.DialupIPResourceManager");
	    } else if ("phone".equals(module)) {
		clazz = Class.forName("seltevo.billing.server.admin.resource.bean.NumberResourceManager");
	    }
	    // An unknown module leaves clazz null, so this throws NullPointerException, which the
	    // catch wraps into BGException like any reflection failure. Each class must have a public
	    // (Connection, int) constructor.
	    return clazz.asSubclass(ResourceManager.class).getConstructor(Connection.class, int.class)
		    .newInstance(con, mid);
	} catch (Exception e) {
	    throw new BGException(e);
	}
    }

    /**
     * Возвращает ресурс из текущей строки resultset'а.
     * 
     * @param rs
     *            resultset
     * @return ресурс
     */
    protected abstract T getResourceFromRs(ResultSet rs) throws SQLException;

    /**
     * Учавствует в заполнении полей Resource из rs.
     * 
     * @param rs
     *            resultset
     * @param res
     *            ресурс
     * @throws SQLException
     *             если что-то случилось
     */
    protected void loadStandartResourceFromRs(ResultSet rs, Resource res) throws SQLException {
	// The result set must contain the columns id, date1, date2 and category_id.
	res.setId(rs.getInt("id"));
	res.setDateFrom(rs.getDate("date1"));
	res.setDateTo(rs.getDate("date2"));
	res.setCategoryId(rs.getInt("category_id"));
    }
    /**
     * Синхронизирует использование ресурсов. По умолчанию ничего не делает.
     * 
     * @throws BGException
     */
    public void syncResourceUse() throws BGException {

    }
}
