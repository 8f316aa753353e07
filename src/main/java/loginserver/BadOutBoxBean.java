/*
 * Holds one row for _DbBase's bean mapping, which takes the table name from the class name less
 * Bean.
 */
package loginserver;

import java.util.Date;

/**
 * A message the SMS gateway failed to send (table badoutbox).
 */
public class BadOutBoxBean {

	private int id;
	private String mbno;
	private String msg;
	private Date sendTime;
	private String bad_why;
	private int comport;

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
	 * sendTime, bad_why and comport have setters but no getters, so _DbBase counts only id, mbno
	 * and msg as columns and its insert and update write just those.
	 */
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public void setBad_why(String bad_why) {
		this.bad_why = bad_why;
	}

	public void setComport(int comport) {
		this.comport = comport;
	}
}
