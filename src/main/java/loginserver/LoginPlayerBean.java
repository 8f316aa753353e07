package loginserver;

/**
 * A row of table LoginPlayer: how many roles an account has on a game server.
 */
public class LoginPlayerBean {

	private int loginId;
	private int serverId;
	private int count;

	public int getLoginId() {
		return loginId;
	}

	public void setLoginId(int loginId) {
		this.loginId = loginId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
