/*
 * Provides static data-access helpers over the Login, LoginPlayer and LoginLogs tables, all
 * through DB.dbNoCache. Each method runs one query or update. Results come back as beans,
 * affected-row counts, a boolean from a count, or lists of column maps. Single-column updates pass
 * (column, value, id), while multi-column ones pass a "set ... where id=?" clause with its
 * arguments.
 */
package loginserver;

import common.db.DB;
import common.utils.StringUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginDAO
{
	public static int updateLoginPlayer(int size, int loginId, int serverId) throws SQLException
	{
		// Returns the number of rows changed. It is 0 when no row exists for the (loginId,
		// serverId) pair, and nothing is inserted here.
		return DB.dbNoCache.runInsertOrUpdateSQLNoCache("update LoginPlayer set count=? where loginId=? and serverId=?", size, loginId, serverId);
	}

	public static int updateLogin(LoginBean bean) throws SQLException
	{
		return DB.dbNoCache.update(bean);
	}
	public static void insertLoginPlayer(LoginPlayerBean bean) throws SQLException
	{
		DB.dbNoCache.insert(bean);
	}

	public static List<LoginPlayerBean> getLoginPlayer(int loginId) throws SQLException
	{
		return DB.dbNoCache.query(LoginPlayerBean.class, "where loginId=?", loginId);
	}
	
	/**
	 * Builds a map from server id to count. If a server id appears twice, the later row wins. An
	 * SQLException is printed, and an empty map is returned.
	 */
	public static Map<Integer,Integer> getPlayerCount(int loginId)
	{
		Map<Integer,Integer> m=new HashMap<Integer,Integer>();
		try
		{
			List<LoginPlayerBean> playList=getLoginPlayer(loginId);
			for(LoginPlayerBean lpb:playList){
				m.put(lpb.getServerId(), lpb.getCount()); 
			}
			return m;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return m;
	}
	public static LoginPlayerBean getLoginPlayer(int loginId,int serverId) throws SQLException
	{
		return DB.dbNoCache.read(LoginPlayerBean.class, "where loginId=? and serverId=?", loginId, serverId);
	}

	public static LoginBean getLoginBean(String name) throws SQLException
	{
		return DB.dbNoCache.read(LoginBean.class, "where name=?", name);
	}
	
	public static LoginBean getLoginOtherBean(String name,int unionId) throws SQLException
	{
	    // Matches only nameOther.
	    return DB.dbNoCache.read(LoginBean.class, "where nameOther=? ", name);
	}

	public static boolean hasUserName(String name) throws SQLException
	{
		// True when at least one Login row has exactly this name.
		return DB.dbNoCache.stat(LoginBean.class, "select count(*) from Login where name=?", name) != 0;
	}

	public static LoginBean getLoginBean(int id) throws SQLException
	{
		return DB.dbNoCache.read(LoginBean.class, id);
	}

	public static int midPassword(String newPassword, int id) throws SQLException
	{
		// Stores the value exactly as given, whereas midNameAndPassword encrypts before storing.
		return DB.dbNoCache.update(LoginBean.class, "password", newPassword, id);
	}
	
	public static int midName(String newName, int id) throws SQLException
    {
        return DB.dbNoCache.update(LoginBean.class, "name", newName, id);
    }
	
	public static int midNameAndPassword(String name,String password, int id) throws SQLException
    {
	    // The password is encrypted before it is stored, and the name column is rewritten in the
	    // same statement.
	    password = StringUtils.encrypt(password, "PASSWORD_KEY_PLACEHOLDER");
        return DB.dbNoCache.update(LoginBean.class, "set name=? , password=? where id=?", name,password,id);
    }
	
	public static int updatePhone(String phone,int id) throws SQLException
    {
        return DB.dbNoCache.update(LoginBean.class, "phone", phone, id);
    }
	public static int updateOtherPassword(String password, int id) throws SQLException{
	    return DB.dbNoCache.update(LoginBean.class, "passwordOther", password, id);
	}
	
	public static int updateBang(String phone,String key, int id) throws SQLException
    {
        return DB.dbNoCache.update(LoginBean.class, "set phone=? , answer=? where id=?", phone,key,id);
    }

	public static int midSaveAnswer(String answer, int loginId) throws SQLException
	{
		return DB.dbNoCache.update(LoginBean.class, "answer", answer, loginId);
	}
	/**
	 * The second argument is the row id despite its name; AccountGetServlet.seal passes the
	 * numeric id.
	 */
	public static int updateState(int state,int name) throws SQLException
	{
		return DB.dbNoCache.update(LoginBean.class, "state", state, name);
	}
	public static List<Map> searchName(String name) throws SQLException
	{
		// Input whose trimmed, lowercased form starts with insert, update or select is rejected by
		// throwing SQLException. Other input becomes a LIKE pattern, for example "bob" becomes
		// "%bob%". Any % or _ in the name still act as wildcards.
		if(name.trim().toLowerCase().startsWith("insert")||name.trim().toLowerCase().startsWith("update")||name.trim().toLowerCase().startsWith("select")){
			throw new SQLException("sql error");
		}
		else
			return DB.dbNoCache.queryFields("select * from Login where name like ?", "%" + name + "%");
	}
	
	public static List<Map> searchNameOther(String nameOther) throws SQLException
    {
        if(nameOther.trim().toLowerCase().startsWith("insert")||nameOther.trim().toLowerCase().startsWith("update")||nameOther.trim().toLowerCase().startsWith("select")){
            throw new SQLException("sql error");
        }
        else
            return DB.dbNoCache.queryFields("select * from Login where nameOther like ?", "%" + nameOther + "%");
    }
	
	public static List<Map> searchPhone(String phone) throws SQLException
	{
		// Exact match on phone, returning every matching row as a column map.
		return DB.dbNoCache.queryFields("select * from Login where phone =?",phone);
	}
	
	public static LoginBean getPhone(String phone, String key) throws SQLException
	{
		// Reads a row matching both phone and answer.
		return DB.dbNoCache.read(LoginBean.class, "select * from Login where phone=? and answer=?", phone, key);
	}
	public static LoginBean getPhone(String phone) throws SQLException
    {
        return DB.dbNoCache.read(LoginBean.class, "select * from Login where phone=?", phone);
    }

	/**
	 * 插入一条记录
	 * @param bean
	 * @throws SQLException
	 */
	public static LoginBean insertLoginBean(LoginBean bean) throws SQLException
	{
		DB.dbNoCache.insert(bean);
		return bean;
	}

	/**
	 * The column order matches the argument order used in insertLoginLogs.
	 */
	private static String _insertLogsSQL = "insert into LoginLogs(userId,loginId,loginTime,unionId,ip,ua) values (?,?,?,?,?,?)";

	public static void insertLoginLogs(int userId, int loginId, int unionId, String ip, String ua) throws SQLException
	{
		// loginTime is the server's current time when the row is written.
		DB.dbNoCache.runInsertOrUpdateSQLNoCache(_insertLogsSQL, userId, loginId, new Timestamp(System.currentTimeMillis()), unionId, ip, ua);
	}

	public static List<LoginBean> getBeanByCreateTime(Timestamp beginTime, Timestamp endTime) throws SQLException
	{
		// Both bounds are inclusive. endTime is passed first because the first placeholder is the
		// upper bound.
		return DB.dbNoCache.query(LoginBean.class, "select * from Login where createDate <= ? and createDate >=?", endTime, beginTime);
	}

	public static List<LoginBean> getBeanByLoginTime(Timestamp beginTime, Timestamp endTime) throws SQLException
	{
		return DB.dbNoCache.query(LoginBean.class, "select * from Login where lastLogin <= ? and lastLogin >=?", endTime, beginTime);
	}
	
	public static List<LoginBean> getBeanByLoginTime(Timestamp beginTime) throws SQLException
    {
        // Open-ended: every account whose last login is at or after beginTime.
        return DB.dbNoCache.query(LoginBean.class, "select * from Login where lastLogin >=?", beginTime);
    }
}
