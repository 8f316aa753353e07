package common;

public class Def {

	/** 0 refuses accounts over id 1000 */
	public static int isopen = 1;

	/** further partner union ids */
	public static int[] unionids = {};

	/** chars of guest passwords: letters and digits without i, l, o */
	public static char[] passwordkey = "abcdefghjkmnpqrstuvwxyz0123456789".toCharArray();

	public static int uc_cpid = 1;
	public static int uc_gameid = 1;
	public static int uc_channelid = 1;
	public static int uc_serverid = 1;
	public static String uc_apikey = "YOUR_API_KEY";
	public static String uc_url = "http://sdk.g.uc.cn/ss";
}
