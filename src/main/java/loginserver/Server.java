package loginserver;

/**
 * A game server, as settings describe it.
 */
public class Server {

	public String serverId;
	public String name;
	/** host:port for clients */
	public String ip;
	/** the URL OnlineServer asks for the online count */
	public String ip1;
	public int line;
	public int online;
	public int isNew;
	public int isRecommend;
	public String remark;
}
