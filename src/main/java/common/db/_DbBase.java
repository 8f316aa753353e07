package common.db;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * Bean access over a QueryRunner: the table is the bean's simple name less "Bean", the columns
 * are its properties that have both a getter and a setter.
 */
public abstract class _DbBase {

	protected QueryRunner runner;

	/** Nothing reads through a caching instance, so encache keeps no cache. */
	public _DbBase(boolean encache) {
	}

	protected abstract Connection getConnection() throws SQLException;

	protected abstract void setRunner();

	private static String table(Class<?> c) {
		String name = c.getSimpleName();
		return name.substring(0, name.length() - "Bean".length());
	}

	private static Map<String, PropertyDescriptor> columns(Class<?> c) throws SQLException {
		Map<String, PropertyDescriptor> m = new LinkedHashMap<String, PropertyDescriptor>();
		try {
			for (PropertyDescriptor p : Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors()) {
				if (p.getReadMethod() != null && p.getWriteMethod() != null) {
					m.put(p.getName(), p);
				}
			}
		} catch (IntrospectionException e) {
			throw new SQLException(e);
		}
		return m;
	}

	private static Object get(PropertyDescriptor p, Object bean) throws SQLException {
		try {
			return p.getReadMethod().invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e);
		}
	}

	/** An sql that does not start with select is a tail after "select * from <table> ". */
	private static String select(Class<?> c, String sql) {
		return sql.trim().toLowerCase().startsWith("select") ? sql : "select * from " + table(c) + " " + sql;
	}

	public <T> T read(Class<T> c, String sql, Object... params) throws SQLException {
		return runner.query(select(c, sql), new BeanHandler<T>(c), params);
	}

	public <T> List<T> query(Class<T> c, String sql, Object... params) throws SQLException {
		return runner.query(select(c, sql), new BeanListHandler<T>(c), params);
	}

	public <T> T read(Class<T> c, int id) throws SQLException {
		return read(c, "where id=?", id);
	}

	public int stat(Class<?> c, String sql, Object... params) throws SQLException {
		return runner.query(sql, new ScalarHandler<Number>(), params).intValue();
	}

	/** Inserts every column but id, and sets the generated id on the bean. */
	public int insert(Object bean) throws SQLException {
		Map<String, PropertyDescriptor> cols = columns(bean.getClass());
		PropertyDescriptor idp = cols.remove("id");
		List<Object> values = new ArrayList<Object>();
		for (PropertyDescriptor p : cols.values()) {
			values.add(get(p, bean));
		}
		String sql = "insert into " + table(bean.getClass()) + "(" + String.join(",", cols.keySet()) + ") values ("
				+ String.join(",", Collections.nCopies(cols.size(), "?")) + ")";
		Number id = runner.insert(sql, new ScalarHandler<Number>(), values.toArray());
		if (id == null || idp == null) {
			return 0;
		}
		try {
			idp.getWriteMethod().invoke(bean, id.intValue());
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e);
		}
		return id.intValue();
	}

	/** Updates every column of the bean's row, by id. */
	public int update(Object bean) throws SQLException {
		Map<String, PropertyDescriptor> cols = columns(bean.getClass());
		PropertyDescriptor idp = cols.remove("id");
		List<Object> values = new ArrayList<Object>();
		List<String> sets = new ArrayList<String>();
		for (PropertyDescriptor p : cols.values()) {
			sets.add(p.getName() + "=?");
			values.add(get(p, bean));
		}
		values.add(get(idp, bean));
		return runner.update("update " + table(bean.getClass()) + " set " + String.join(",", sets) + " where id=?",
				values.toArray());
	}

	/** An sql starting with set follows "update <table> "; else it names one column, set by id. */
	public int update(Class<?> c, String sql, Object... params) throws SQLException {
		if (sql.trim().toLowerCase().startsWith("set")) {
			return runner.update("update " + table(c) + " " + sql, params);
		}
		return runner.update("update " + table(c) + " set " + sql + "=? where id=?", params);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Map> queryFields(String sql, Object... params) throws SQLException {
		return (List) runner.query(sql, new MapListHandler(), params);
	}

	public int runInsertOrUpdateSQLNoCache(String sql, Object... params) throws SQLException {
		return runner.update(sql, params);
	}
}
