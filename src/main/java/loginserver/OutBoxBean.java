/*
 * A row for _DbBase with no id property, so _DbBase.insert writes all four columns and returns 0
 * without setting any id.
 */
package loginserver;

/**
 * A message queued for the SMS gateway to send (table OutBox).
 */
public class OutBoxBean {

	private String username;
	private String mbno;
	private String msg;
	private int comPort;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public int getComPort() {
		return comPort;
	}

	public void setComPort(int comPort) {
		this.comPort = comPort;
	}
}
