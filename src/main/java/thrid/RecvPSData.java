/*
 * Holds the parsed reply as a mutable bean. Each of the five fields has only a plain getter and
 * setter with no checks, so an unset username stays null and unset numbers stay zero.
 */
package thrid;

/**
 * The PP passport server's reply: length, command, status, user name, user id.
 */
public class RecvPSData {

	public static final int MiniObjectSize = 20;

	private int len;
	private int command;
	private int status;
	private String username;
	private long userid;

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}
}
