/*
 * Account services for the login server: login checks, registration, changes to name, password,
 * phone and state through LoginDAO, plus HTTP helpers, MD5 hashing and registration statistics.
 * Names and passwords are lowercased and trimmed before they are stored, and login and isUser
 * treat input the same way before comparing it with readTruePassword, so matching ignores case.
 * The HTTP helpers join the response lines with the line breaks removed and return null when an
 * exception occurs. UserRegy6 uses the map version of post for its partner calls. The only shared
 * state is the SecureRandom used for generated passwords.
 */
package loginserver;

import common.Config;
import common.Def;
import common.utils.DateUtils;
import common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.UserSession;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.math.RandomUtils;

import java.util.Base64;

public class UserService {

	// source of generated account passwords
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 用户登陆
	 * 
	 * @throws Exception
	 */
	public static LoginBean login(String name, String password, int unionId,
			String ip, String ua, int sdk, UserSession session)
			throws Exception {
		// The account is found by the lowercased name and accepted only if readTruePassword equals
		// the lowercased password and the state is 0; any other case returns null.
		String tempName = name.toLowerCase().trim();
		String tempPw = password.toLowerCase().trim();
		LoginBean lb = LoginDAO.getLoginBean(tempName);
		if (lb == null) {
			return null;
		}
		if (lb.readTruePassword().equals(tempPw) && lb.getState() == 0) {
			return lb;
		}
		return null;
	}

	/**
	 * 验证Id和密码
	 * 
	 * @throws SQLException
	 */
	public static LoginBean isUser(String name, String password)
			throws SQLException {
		String tempName = name.toLowerCase().trim();
		String tempPw = password.toLowerCase().trim();
		LoginBean lb = LoginDAO.getLoginBean(tempName);
		if (lb == null) {
			return null;
		}
		// 验证是否正确
		if (lb.readTruePassword().equals(tempPw) && lb.getState() == 0) {
			return lb;
		}
		return null;
	}

	/**
	 * 用户注册,返回登陆bean
	 * 
	 * @throws SQLException
	 */
	public static LoginBean regUser(String name, String password, int unionId,
			String ua) throws SQLException {
		LoginBean loginBean = new LoginBean();
		// A name that NumberUtils.isNumber accepts is rejected with regState 1 before any database
		// check. The other codes are 3 for a name that is taken, 2 for a name that is not
		// alphanumeric, and 0 for success.
		if (StringUtils.isNotEmpty(name) && NumberUtils.isNumber(name)) {
			loginBean.regState = 1;
			return loginBean;
		}
		boolean isAuto = false;
		if (StringUtils.isEmpty(name)) {
			// With no name given, a guest account is made from the time in milliseconds plus a
			// random number below 100000, and it gets a generated password. This path skips the
			// taken-name and alphanumeric checks.
			isAuto = true;
			name = "guest" + System.currentTimeMillis()
					+ RandomUtils.nextInt(100000);
			password = newPassword();
		} else if (LoginDAO.hasUserName(name)) {
			loginBean.regState = 3;
			return loginBean;
		} else if (!_validateName(name)) {
			loginBean.regState = 2;
			return loginBean;
		}
		String tempName = name.toLowerCase().trim();
		String tempPw = password.toLowerCase().trim();
		// 开始注册
		loginBean.setCreateDate(DateUtils.now());
		loginBean.setLastLogin(DateUtils.now());
		loginBean.setName(tempName);
		loginBean.putTruePassword(tempPw);
		loginBean.setState(0);
		loginBean.setUnionId(unionId);
		loginBean.setUa(ua);
		LoginDAO.insertLoginBean(loginBean);
		if (isAuto) {
			// After the insert assigns an id, a guest is renamed to "guest" plus that id, so id 42
			// becomes "guest42"; the bean takes the new name only when midName returns a positive
			// number.
			int newId = LoginDAO.midName("guest" + loginBean.getId(),
					loginBean.getId());
			if (newId > 0) {
				loginBean.setName("guest" + loginBean.getId());
			}
		}
		loginBean.regState = 0;
		return loginBean;
	}

	/**
	 * A new account's password: six characters of Def.passwordkey.
	 */
	public static String newPassword() {
		String password = "";
		for (int i = 0; i < 6; i++) {
			// Each character is drawn with an index from 0 to length minus 1 of Def.passwordkey;
			// an empty array makes nextInt throw IllegalArgumentException.
			password += Def.passwordkey[RANDOM.nextInt(Def.passwordkey.length)];
		}
		return password;
	}

	/**
	 * 验证用户名正确性
	 */
	private static boolean _validateName(String name) {
		if (!StringUtils.isAlphanumeric(name)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 删除登陆(恶意用户)
	 */
	public static int changeState(String accountId, String state) {
		// A non-numeric argument throws NumberFormatException here, outside the try. Only an
		// SQLException becomes the return value 0, and success returns 1.
		int accountIdTemp = Integer.valueOf(accountId);
		int stateTemp = Integer.valueOf(state);
		try {
			LoginDAO.updateState(stateTemp, accountIdTemp);
			return 1;
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * 恢复状态
	 */
	public static int recoverState(String accountId) {
		int accountIdTemp = Integer.valueOf(accountId);
		try {
			// State 0 is the only state that login and isUser accept.
			LoginDAO.updateState(0, accountIdTemp);
			return 1;
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * 修改用户名和密码
	 * 
	 * @throws SQLException
	 */
	public static int midNameAndPassowrd(String newName, String newPassowrd,
			String oldPassword, int userId) throws SQLException {
		String tempNewName = newName.toLowerCase().trim();
		String tempNewPw = newPassowrd.toLowerCase().trim();
		String tempOldPassword = oldPassword.toLowerCase().trim();
		if (!_validateName(tempNewName)) {
			return -3;
		}
		// If no account holds the new name and userId is non-zero, the account userId is used
		// instead. The result is -2 when no account is found, when userId is non-zero and the
		// found id differs, or when the old password does not match. For example, a new name
		// already held by id 7 while userId is 5 gives -2. With userId 0, the call succeeds only
		// when the new name already exists.
		LoginBean tempLb = LoginDAO.getLoginBean(tempNewName);
		// a new, unused name: the account userId takes it
		if (tempLb == null && userId != 0) {
			tempLb = LoginDAO.getLoginBean(userId);
		}
		if (tempLb == null || (userId != 0 && tempLb.getId() != userId)
				|| !tempLb.readTruePassword().equals(tempOldPassword)) {
			return -2;
		}
		LoginDAO.midNameAndPassword(tempNewName, tempNewPw,
				tempLb.getId());
		return 1;
	}

	public static int updateLogin(LoginBean bean) throws SQLException {
		return LoginDAO.updateLogin(bean);
	}

	public static int findPassword(String phone, String key)
			throws SQLException {
		// Returns 3 when no account matches the phone and key; otherwise returns 0 or 1 from
		// sendPassword.
		LoginBean bean = LoginDAO.getPhone(phone, key);
		if (bean != null) {
			return sendPassword(bean);
		}
		return 3;
	}

	/**
	 * 更新手机号码
	 * 
	 * @throws SQLException
	 */
	public static int updatePhone(String phone, String name)
			throws SQLException {
		String tempName = name.toLowerCase().trim();
		// Returns 0 for a name that is not alphanumeric or an account that is not found; otherwise
		// returns what LoginDAO.updatePhone returns.
		if (!_validateName(tempName)) {
			return 0;
		}
		LoginBean lb = LoginDAO.getLoginBean(tempName);
		if (lb == null) {
			return 0;
		} else {
			return LoginDAO.updatePhone(phone, lb.getId());
		}
	}

	public static LoginBean getLoginBean(String name) throws SQLException {
		return LoginDAO.getLoginBean(name);
	}

	public static String getUrl(int unionId, int sdk) {
		String url = Config.downloadurl;
		// Config.downloadurl is used as a format string and filled with Config.nowVersion, sdk and
		// 0, in that order.
		url = new Formatter().format(url, Config.nowVersion,
				sdk, 0).toString();
		return url;
	}

	public static String readPassword(String password) {
		LoginBean lb = new LoginBean();
		// Places the raw value in a throwaway bean so that readTruePassword can produce the same
		// result it gives for a stored account.
		lb.setPassword(password);
		return lb.readTruePassword();
	}

	public static String post(String urlStr, String params) {
		if (null == urlStr) {
			return null;
		}
		HttpURLConnection url_con = null;
		try {
			URL url = new URL(urlStr);
			url_con = (HttpURLConnection) url.openConnection();
			url_con.setRequestMethod("POST");
			url_con.setDoOutput(true);
			// The parameter string is sent as the whole body in the platform's default charset.
			// The read timeout of 1500 ms is set before the first read.
			byte[] b = params.getBytes();
			url_con.getOutputStream().write(b, 0, b.length);
			url_con.getOutputStream().flush();
			url_con.getOutputStream().close();
			url_con.setReadTimeout(1500);
			InputStream in = url_con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String tempLine = rd.readLine();
			StringBuffer tempStr = new StringBuffer();
			while (tempLine != null) {
				tempStr.append(tempLine);
				tempLine = rd.readLine();
			}
			rd.close();
			in.close();
			return tempStr.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	public static String postByHttpCilent(String url, Map<String, String> parms) {
		String resultstr = null;
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod(url);
		// Each map entry becomes one form pair; a null key or value throws NullPointerException in
		// this loop, which runs before the try.
		NameValuePair[] data = new NameValuePair[parms.keySet().size()];
		Iterator it = parms.entrySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			data[i] = new NameValuePair(key.toString(), value.toString());
			i++;
		}
		postMethod.setRequestBody(data);
		try {
			int statusCode = httpClient.executeMethod(postMethod);

			// A 301 or 302 response only logs its location header; the body of that response is
			// still returned.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header locationHeader = postMethod
						.getResponseHeader("location");
				String location = null;
				if (locationHeader != null) {
					location = locationHeader.getValue();
					System.out.println("The page was redirected to:"
							+ location);
				} else {
					System.out.println("Location field value is null");
				}
			}
			resultstr = new String(postMethod.getResponseBodyAsString()
					.getBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return resultstr;
	}

	public static String getByHttpCilent(String url) {
		String resultstr = null;
		HttpClient httpClient = new HttpClient();
		GetMethod postMethod = new GetMethod(url);
		try {
			// Returns the response body, or null if the request throws; the connection is released
			// in both cases.
			httpClient.executeMethod(postMethod);
			resultstr = postMethod.getResponseBodyAsString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return resultstr;
	}

	public static String post(String urlStr, Map<String, String> map) {
		if (urlStr == null || map == null) {
			return null;
		}
		try {
			StringBuffer urt = new StringBuffer();
			urt.append(urlStr);
			urt.append("?");
			boolean add = true;
			// Entries become query parameters joined with "&", in the map's iteration order.
			// Values are URL-encoded in UTF-8, null values become empty, and keys are added
			// unencoded, so {username=a b} gives "?username=a+b".
			for (Map.Entry e : map.entrySet()) {
				if (add) {
					add = false;
				} else {
					urt.append("&");
				}
				urt.append(e.getKey());
				urt.append("=");
				urt.append(e.getValue() == null ? "" : URLEncoder.encode(
						e.getValue().toString(), "UTF-8"));
			}
			System.out.println("url=" + urlStr);
			URL url = new URL(urt.toString());
			HttpURLConnection url_con = (HttpURLConnection) url.openConnection();
			url_con.setRequestMethod("POST");
			url_con.setDoOutput(true);
			StringBuffer params = new StringBuffer();
			// The body written here is empty, so the parameters reach the server only through the
			// query string.
			byte[] b = params.toString().getBytes();
			url_con.getOutputStream().write(b, 0, b.length);
			url_con.getOutputStream().flush();
			url_con.getOutputStream().close();
			url_con.setReadTimeout(1500);
			InputStream in = url_con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String tempLine = rd.readLine();
			StringBuffer tempStr = new StringBuffer();
			while (tempLine != null) {
				tempStr.append(tempLine);
				tempLine = rd.readLine();
			}
			rd.close();
			in.close();
			return tempStr.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	public static String postByMesage(String urlStr, Map<String, String> map) {
		if (urlStr == null || map == null || map.size() == 0) {
			return null;
		}
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(60000);
			conn.setRequestProperty("User-Agent", "channelID=40");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			Writer writer = new OutputStreamWriter(conn.getOutputStream(),
					"UTF-8");
			// The map is turned into XML by getXMLByMap, encrypted by encrypt, and written as
			// UTF-8.
			writer.write(encrypt(getXMLByMap(map)));
			writer.flush();
			writer.close();
			InputStream in = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			String tempLine = rd.readLine();
			StringBuffer tempStr = new StringBuffer();
			// The reply starts with the HTTP status and "#", so a 200 with body "ok" returns
			// "200#ok". An empty map returns null before any connection is opened.
			tempStr.append(conn.getResponseCode()).append("#");
			while (tempLine != null) {
				tempStr.append(tempLine);
				tempLine = rd.readLine();
			}
			rd.close();
			in.close();
			return tempStr.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static String encrypt(String content) throws Exception {
		Crypter cp = new Crypter();
		byte[] input = content.trim().getBytes("UTF-8");
		// The input is trimmed, encrypted by Crypter with a fixed key, and returned as MIME
		// Base64, which breaks lines every 76 characters with CRLF.
		return Base64.getMimeEncoder().encodeToString(cp.encrypt(input,
				"PLACEHOLDER_KEY!".getBytes()));
	}

	public static String getXMLByMap(Map<String, String> map) {
		StringBuffer urt = new StringBuffer();
		urt.append("<request>");
		// Each entry becomes a tag holding its value: {a=1} gives "<request><a>1</a></request>".
		for (Map.Entry e : map.entrySet()) {
			urt.append("<").append(e.getKey()).append(">").append(e.getValue())
					.append("<").append("/").append(e.getKey()).append(">");
		}
		urt.append("</request>");
		return urt.toString();
	}

	public static String sendLoginIdBy_y6(LoginBean bean) {
		if (bean == null) {
			return "err";
		}
		Map<String, String> map = new HashMap<String, String>();
		// nameOther holds the name, the character 127 and "_y", as UserRegy6 stores it; splitting
		// on character 127 gives back the name, so "alice" followed by 127 and "_y" sends "alice".
		map.put("username", bean.nameOther.split(String.valueOf((char) 127))[0]);
		map.put("passWord", bean.getPasswordOther());
		map.put("GameID", "GAME_ID_PLACEHOLDER");
		map.put("PtID", String.valueOf(bean.getId()));
		// The post is tried up to three times, and the reply must equal "success" exactly. login_y
		// goes on to sendClient whatever this returns.
		for (int i = 0; i < 3; i++) {
			String result = post("http://t.partner.example/partnersReg.action", map);
			if ("success".equals(result)) {
				return "success";
			}
		}
		return "err";
	}

	public static String HashToMD5Hex(String... strings) {
		StringBuffer sb = new StringBuffer();
		for (String s : strings) {
			sb.append(s);
		}
		// Called with one String argument, this selects the fixed-arity overload below, because
		// Java prefers it over varargs, so the concatenated string is hashed once.
		return HashToMD5Hex(sb.toString());
	}

	public static String HashToMD5Hex(String sourceStr) {
		StringBuffer buf = new StringBuffer("");
		try {
			byte[] bytes = sourceStr.getBytes("utf-8");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(bytes);
			byte[] b = md5.digest();
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				// Bytes are signed, so 256 is added to negatives to get 0 to 255. Values below 16
				// get a leading "0" so that each byte gives two hex digits, for example 10 gives
				// "0a", and the digest gives 32 characters.
				i = b[offset];
				if (i < 0) {
					i += 256;
				}
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	// 	计算一段时间内的用户注册数
	public static int getRegNum(String beginTime, String endTime) {
		Timestamp begin = new Timestamp(DateUtils.formatDate(beginTime));
		Timestamp end = new Timestamp(DateUtils.formatDate(endTime));
		try {
			List<LoginBean> result = LoginDAO.getBeanByCreateTime(begin, end);
			// Returns how many accounts were created between the two parsed times, or -1 on an
			// SQLException.
			return result.size();
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}
	// 计算某一天的注册用户第二天登录数目
	public static String getStayRate(String beginTime, String endTime, int days) {
		Timestamp begin = new Timestamp(DateUtils.formatDate(beginTime));
		Timestamp end = new Timestamp(DateUtils.formatDate(endTime));
		int regNum = 0;
		int oneStayNum = 0;
		try {
			List<LoginBean> result = LoginDAO.getBeanByCreateTime(begin, end);
			regNum = result.size();
			// Counts accounts created in the window whose last login is at least one second after
			// its end. For example, 120 created and 30 later logins gives "120-30".
			long secondDayBeginTime = end.getTime() + 1000;
			for (LoginBean bean : result) {
				long lastLoginTime = bean.getLastLogin().getTime();
				if (lastLoginTime >= secondDayBeginTime) {
					oneStayNum++;
				}
			}
			return regNum + "-" + oneStayNum;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	//计算某一天登录的用户数据中有多少是第days天前注册的
	public static String getStayNum(String beginTime, int days) {
		Timestamp begin = new Timestamp(DateUtils.formatDate(beginTime));
		int regNum = 0;
		int stayNum = 0;
		try {
			List<LoginBean> loginResult = LoginDAO.getBeanByLoginTime(begin);
			// 获得何时建立的用户
			long createBeginTime = begin.getTime() - 86400000L * days;
			long createEndTime = begin.getTime() - 1000;
			List<LoginBean> result = LoginDAO.getBeanByCreateTime(new Timestamp(
					createBeginTime), new Timestamp(createEndTime));
			regNum = result.size();
			// The first number counts every account created in the window. The second counts only
			// the accounts returned for begin by getBeanByLoginTime that were created in the
			// window.
			for (LoginBean bean : loginResult) {
				long createTime = bean.getCreateDate().getTime();
				System.out.println(bean.getName());
				if (createTime >= createBeginTime
						&& createTime <= createEndTime) {
					stayNum++;
				}
			}
			return regNum + "-" + stayNum;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List getRegList(Long beginTime, Long endTime) {
		Timestamp begin = new Timestamp(beginTime);
		Timestamp end = new Timestamp(endTime);
		List result = new ArrayList<Map>();
		return result;
	}

	public static int sendPassword(LoginBean bean) {
		HttpMethod method = null;
		int state_code = 0;
		try {
			HttpClient client = new HttpClient();
			HttpConnectionManagerParams managerParams = client
					.getHttpConnectionManager().getParams();
			method = getGetMethod(bean);
			// The connect timeout of 5000 ms is set before executeMethod runs. The method returns
			// 0 for HTTP 200, and 1 for any other status or for an exception.
			managerParams.setConnectionTimeout(5000);
			state_code = client.executeMethod(method);
			if (state_code != HttpStatus.SC_OK) {
				// 对返回的state_code的错误处理
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return 0;
	}

	private static HttpMethod getGetMethod(LoginBean bean) throws Exception {
		StringBuilder link = new StringBuilder();
		String l = Config.getResKey("smsUrl");
		link.append(l);
		// The address is the smsUrl config value, then "tel=" with the phone number as is, then
		// "utfcontent=" with a message that contains the account name and its readTruePassword
		// value. Each part of the message is URL-encoded in UTF-8.
		link.append("tel=").append(bean.getPhone());
		link.append("&utfcontent=");
		link.append(URLEncoder.encode("感谢您使用《泡泡西游》密码找回服务，您的账号【",
				"UTF-8")).append(URLEncoder.encode(bean.getName(), "UTF-8")).append(
				URLEncoder.encode("】密码为【", "UTF-8")).append(
				URLEncoder.encode(bean.readTruePassword(), "UTF-8"));
		link.append(
				URLEncoder.encode("】，请及时编辑修改。客服电话:400-0000-000。官网:",
						"UTF-8")).append("wap.game.example");
		return new GetMethod(link.toString());
	}

	/**
	 * 验证手机号码格式
	 */
	public static boolean isMobileNoumber(String mobile) {
		// Matches 11 digits that start with 13, 15 or 18: "15000000000" matches and "17000000000"
		// does not. A null argument throws NullPointerException.
		Pattern p = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobile);
		return m.matches();
	}

	public static int midSaveAnswer(String answer, int userId)
			throws SQLException {
		return LoginDAO.midSaveAnswer(answer, userId);
	}

	public static void main(String[] args) {
		// Prints what StringUtils.HmacSHA1Encrypt returns for fixed arguments.
		System.out
				.println(StringUtils.HmacSHA1Encrypt(
						"appId=APP_ID&session=SESSION_TOKEN&uid=USER_ID",
						"HMAC_SECRET_PLACEHOLDER"));
	}
}
