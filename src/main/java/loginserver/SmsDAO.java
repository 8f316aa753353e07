/*
 * Reads and deletes rows of the InBox and badoutbox tables and inserts rows into OutBox. Every
 * method opens the single static connection with conn() at its start and closes it with close() in
 * its finally block, so no connection is kept between calls. Reads return lists of beans, or null
 * on failure. Writes run as one JDBC batch and return a single summary row count.
 */
package loginserver;

import common.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SmsDAO {
	private static Connection con = null;
	private static String DRVIER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	private static String DBURL = Config.getResKey("smsdb.jdbcUrl");
	
	/**
	 * On failure the error is only printed and con keeps its previous value, which is null after a
	 * close(), so the caller's next use of con throws.
	 */
	public static void conn(){
		try {
			Class.forName(DRVIER);
			con= DriverManager.getConnection(DBURL);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Runs from every finally; when con is null, the resulting exception is caught and printed.
	 */
	public static void close(){
		try {
			con.close();
			con = null;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Returns an empty list when the table has no rows and null when the query fails; callers
	 * treat null as nothing to do.
	 */
	public static List<InBoxBean> getInBoxBean(){
		conn();
		try {
			Statement stmt= con.createStatement();
			String query = "select * from InBox ";
			ResultSet rs = stmt.executeQuery(query);
			List<InBoxBean> rsLs = new ArrayList<InBoxBean>();
			
			while(rs.next()){
				InBoxBean inBean =new InBoxBean();
				inBean.setId(rs.getInt("id"));
				inBean.setMbno(rs.getString("mbno"));
				inBean.setMsg(rs.getString("Msg"));
				inBean.setArriveTime(rs.getTimestamp("ArriveTime"));
				inBean.setReaded(rs.getBoolean("Readed"));
				inBean.setUsername(rs.getString("username"));
				rsLs.add(inBean);
			}
			return rsLs ;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			close();
		}
		return null;
	}
	
	public static int deleteInBoxBean(int... ids){
		// An empty call returns 0 without opening a connection.
		if(ids.length < 1){
			return 0;
		}
		conn();
		PreparedStatement ps = null;
		try {
			// One prepared statement is reused, with each id added as its own batch entry.
			ps = con.prepareStatement("delete from InBox where id =?");
			int rs = 0;
			for(int id : ids){
				ps.setObject(1, id);
				ps.addBatch();
			}
			int [] batchResults = ps.executeBatch();
			// Returns the first zero count, else the last one: results [1,0,1] give 0 and [1,1]
			// give 1, and a driver reporting Statement.SUCCESS_NO_INFO yields -2.
			for(int batchResult : batchResults){
				rs = batchResult;
				if(rs == 0){
					break;
				}
			}
			return rs;
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			close();
		}
		return 0;
	}
	
	/**
	 * Column order matches the four setObject calls below.
	 */
	private static String insert_outBox = "insert into OutBox(username,mbno,msg,comPort) values (?,?,?,?)";
	public static int insertOutBoxBean(List<OutBoxBean> ls){
		// A null or empty list returns 0 without opening a connection.
		if(ls == null || ls.size() < 1){
			return 0;
		}
		conn();
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(insert_outBox);
			for(OutBoxBean out:ls){
				ps.setObject(1, out.getUsername());
				ps.setObject(2, out.getMbno());
				ps.setObject(3, out.getMsg());
				ps.setObject(4, out.getComPort());
				ps.addBatch();
			}
			int [] batchResults = ps.executeBatch();
			int rs = 0;
			for(int batchResult : batchResults){
				rs = batchResult;
				if(rs == 0){
					break;
				}
			}
			return rs;
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			close();
		}
		return 0;
	}
	/**
	 * Same contract as getInBoxBean: an empty list for no rows, null on any failure.
	 */
	public static List<BadOutBoxBean> getBadOutBoxBean(){
		conn();
		try {
			Statement stmt= con.createStatement();
			String query = "select * from badoutbox ";
			ResultSet rs = stmt.executeQuery(query);
			List<BadOutBoxBean> rsLs = new ArrayList<BadOutBoxBean>();
			while(rs.next()){
				BadOutBoxBean out =new BadOutBoxBean();
				out.setId(rs.getInt("id"));
				out.setMbno(rs.getString("mbno"));
				out.setMsg(rs.getString("Msg"));
				out.setSendTime(rs.getTimestamp("SendTime"));
				out.setBad_why(rs.getString("bad_why"));
				out.setComport(rs.getInt("comport"));
				rsLs.add(out);
			}
			return rsLs;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			close();
		}
		return null;
	}

	/**
	 * Same batch logic and return rule as deleteInBoxBean, applied to badoutbox.
	 */
	public static int deleteBadOutBoxBean(int...ids ){
		if(ids.length<1){
			return 0;
		}
		conn();
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("delete from badoutbox where id=?");
			int rs = 0;
			for(int id : ids){
				ps.setObject(1, id);
				ps.addBatch();
			}
			int [] batchResults = ps.executeBatch();
			for(int batchResult : batchResults){
				rs = batchResult;
				if(rs == 0){
					break;
				}
			}
			return rs;
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			close();
		}
		return 0;
	}
}
