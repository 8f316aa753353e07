/*
 * Holds one row for _DbBase's bean mapping, which takes the table name from the class name less
 * Bean.
 */
package loginserver;

import java.util.Date;

/**
 * A message the SMS gateway received (table InBox).
 */
public class InBoxBean {

	private int id;
	private String mbno;
	private String msg;
	private Date arriveTime;
	private boolean readed;
	private String username;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMbno() {
		return mbno;
	}

	public void setMbno(String mbno) {
		this.mbno = mbno;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * arriveTime, readed and username have setters but no getters, so _DbBase maps only id, mbno
	 * and msg as columns.
	 */
	public void setArriveTime(Date arriveTime) {
		this.arriveTime = arriveTime;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
