/*
 * Checks a partner login: the user id is split at '#' into mid and ticket, the shared manager
 * traces the ticket, and only an error_code of 0 in its JSON reply leads to findOrCreate for mid
 * under the '_dj' suffix.
 */
package thrid;

import loginserver.LoginBean;

import network.UserSession;

import org.json.JSONObject;

import weldebex.DownjoyOpenAPIManager;

public class DjLoginImpl extends AbsLoginImpl {

	private static String end = "_dj";
	private static int apiKey = 1;
	private static String secretKey = "YOUR_SECRET_KEY";
	private static DownjoyOpenAPIManager manager = new DownjoyOpenAPIManager(apiKey, secretKey, "connect.d.cn", 5000);

	@Override
	public LoginBean actionLogin(UserSession session, String userId, String password, String unionId, String ip,
			String ua, int sdk) {
		try {
			// userId is "mid#ticket"
			String mid = userId.split("#")[0];
			// An id with no '#' throws here, and the catch below turns that into a null result.
			String ticket = userId.split("#")[1];
			JSONObject jb = new JSONObject(manager.trace(ticket));
			if (jb.getInt("error_code") != 0) {
				return null;
			}
			return findOrCreate(mid, end, unionId, ua);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
