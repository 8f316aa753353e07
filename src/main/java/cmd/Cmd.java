/*
 * Base for client commands: each subclass implements run on the split parameter array. clone
 * returns a shallow copy, which can then receive its own uuid and session through the setters
 * before run.
 */
package cmd;

import network.UserSession;

public abstract class Cmd implements Cloneable{

	protected long uuid;
	protected UserSession session = null;
	
	public void setUuid(long uuid) {
		this.uuid = uuid;
	}
	public void setSession(UserSession session) {
		this.session = session;
	}

	public abstract void run(String[] params) throws Exception;
	
	public Cmd clone(){
		try {
			return (Cmd) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
}
