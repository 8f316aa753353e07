/*
 * Client for a remote HTTP API that covers member login, sync and trace, forum topics, replies,
 * images and notices. Each public method checks its arguments, takes the current time in
 * milliseconds as call_id, and joins the request parameters plus the secret key into one string.
 * It runs that string through the shared md5 helper and sends the result as sig in a URL under
 * hostName. Login, sync, trace and the topic reads go through HttpUtil.get, while the topic,
 * reply, image and note calls put their fields in a map for HttpUtil.post. The secret key is never
 * written into a URL; only the digest computed from it is.
 */
package weldebex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import net.iharder.Base64;

import org.apache.log4j.Logger;

public class DownjoyOpenAPIManager {
	private Logger logger = Logger
			.getLogger(DownjoyOpenAPIManager.class);

	private String hostName;
	private int apiKey;
	private String secretKey;
	/**
	 * One HttpUtil per manager, created in the constructor with the caller's timeout, so every
	 * request from this instance shares that timeout.
	 */
	private HttpUtil httpUtil;

	public DownjoyOpenAPIManager(int apiKey, String secretKey, String hostName,
			int httpTimeoutMills) {
		this.hostName = hostName;
		this.apiKey = apiKey;
		this.secretKey = secretKey;
		httpUtil = new HttpUtil();
		httpUtil.setTimeout(httpTimeoutMills);
	}

	/**
	 * Shared signing helper used by every request method; it is built once when the class loads
	 * and is null if the "MD5" lookup throws NoSuchAlgorithmException.
	 */
	protected static final MessageDigest md5 = getMd5MessageDigest();

	/**
	 * On NoSuchAlgorithmException the stack trace is printed and null is returned instead of
	 * letting the exception stop class loading.
	 */
	private static MessageDigest getMd5MessageDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected static final MessageDigest sha256 = getSHA256MessageDigest();

	/**
	 * Same pattern as the MD5 lookup: a missing algorithm gives a printed stack trace and a null
	 * field.
	 */
	private static MessageDigest getSHA256MessageDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据mid或者用户名，使用mid快捷登录
	 * 
	 * @param mid
	 * @param username
	 * @param sha256Pwd
	 *            SHA-256加密后的密码
	 * @return
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public String login(Long mid, String username, String sha256Pwd)
			throws MalformedURLException, IOException {
		// At least one identifier is required; the other one is sent as an empty string.
		if (mid == null && username == null) {
			throw new IllegalArgumentException("mid & username all null");
		}
		// The same millisecond value must go into both digests and the URL, so it is read once and
		// reused.
		long currentMill = System.currentTimeMillis();
		String midStr = mid == null ? "" : mid.toString();
		String usernameStr = (username == null ? "" : username);
		// Encoding happens before signing, so the digest covers the encoded form that appears in
		// the URL; for example "a b" becomes "a+b" in both places.
		usernameStr = URLEncoder.encode(usernameStr, "utf-8");
		// The first digest covers the password hash and secret key, which are not sent in the URL.
		String sig = md5
				.getDigest(String
						.format("api_key=%s&call_id=%s&mid=%s&username=%s&sha256_pwd=%s&secret_key=%s",
								apiKey, currentMill, midStr, usernameStr,
								sha256Pwd, secretKey));
		// The second digest, vc, chains on sig and repeats only the parameters that are visible in
		// the URL.
		String vc = md5
				.getDigest(String
						.format("api_key=%s&call_id=%s&mid=%s&username=%s&sig=%s",
								apiKey, currentMill, midStr, usernameStr, sig));
		String url = String
				.format("http://%s/connect/member/login?api_key=%s&call_id=%s&mid=%s&username=%s&vc=%s&sig=%s",
						hostName, apiKey, currentMill, midStr, usernameStr, vc,
						sig);
		return httpUtil.get(url);
	}

	/**
	 * 获取贴子列表
	 * 
	 * @param pageNo
	 * @param pageSize
	 * @param djtk
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String getTopicList(int pageNo, int pageSize, String djtk)
			throws MalformedURLException, IOException {
		// Out-of-range paging is replaced rather than rejected: pageNo 0 becomes 1, and pageSize
		// -5 becomes 10.
		pageNo = pageNo < 1 ? 1 : pageNo;
		pageSize = pageSize < 1 ? 10 : pageSize;
		long callId = System.currentTimeMillis();
		// A null djtk is signed and sent as an empty string, so the signature and the URL stay
		// consistent.
		String sig = md5
				.getDigest(String
						.format("api_key=%s&call_id=%s&page_no=%s&page_size=%s&djtk=%s&secret_key=%s",
								apiKey, callId, pageNo, pageSize,
								(djtk == null ? "" : djtk), secretKey));
		String url = String
				.format("http://%s/connect/forum/list?api_key=%s&call_id=%s&page_no=%s&page_size=%s&djtk=%s&sig=%s",
						hostName, apiKey, callId, pageNo, pageSize, (djtk == null ? ""
								: djtk), sig);
		logger.error(url);
		return httpUtil.get(url);
	}

	/**
	 * get topic detail by topic id
	 * 
	 * @param topicId
	 * @param djtk
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String getTopicDetail(Long topicId, String djtk)
			throws MalformedURLException, IOException {
		// Rejects null and any id below this fixed lower bound; the message mentions only null.
		if (topicId == null || topicId < -604960312738709503L) {
			throw new IllegalArgumentException("topicId is null");
		}
		long callId = System.currentTimeMillis();
		// The topic id is not part of the signed string; it appears only in the URL path as
		// show-<id>.
		String sig = md5
				.getDigest(String
						.format("api_key=%s&call_id=%s&djtk=%s&secret_key=%s",
								apiKey, callId, (djtk == null ? "" : djtk),
								secretKey));
		String url = String
				.format("http://%s/connect/forum/show-%s?api_key=%s&call_id=%s&djtk=%s&sig=%s",
						hostName, topicId, apiKey, callId,
						(djtk == null ? "" : djtk), sig);
		logger.error(url);
		return httpUtil.get(url);
	}

	/**
	 * add topic
	 * 
	 * @param mid
	 * @param djtk
	 * @param title
	 * @param content
	 * @param ip
	 * @param showName
	 * @param imgs
	 * @param imgsDesc
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String addTopic(Long mid, String djtk, String title, String content,
			String ip, String showName, String imgs, String imgsDesc)
			throws MalformedURLException, IOException {
		if (mid == null || mid < -604960312738709503L) {
			throw new IllegalArgumentException("mid is null");
		}
		// The ticket must be at least 21 characters after trimming, not merely non-empty.
		if (djtk == null || djtk.trim().length() < 21) {
			throw new IllegalArgumentException("djtk is null");
		}
		if (title == null || title.trim().length() == 0) {
			throw new IllegalArgumentException("title is null");
		}
		if (content == null || content.trim().length() == 0) {
			throw new IllegalArgumentException("content is null");
		}
		if (showName == null || showName.trim().length() == 0) {
			throw new IllegalArgumentException("showName is null");
		}
		long callId = System.currentTimeMillis();
		// An empty imgs string still counts as present here and adds "&imgs=" to the signed
		// string.
		boolean hasImgs = imgs != null;
		// The format string gains a trailing "%s" when there are no images, and that slot receives
		// "", so the signed string ends at secret_key. With images, it ends with "&imgs=<imgs>"
		// instead. The sha256_pwd slot is always empty.
		String sig = md5.getDigest(String.format(
				"api_key=%s&call_id=%s&mid=%s&djtk=%s&sha256_pwd=%s&secret_key=%s"
						+ (hasImgs ? "&imgs=%s" : "%s"), apiKey, callId, mid,
				djtk, "", secretKey, (hasImgs ? imgs : "")));
		String url = String
				.format("http://%s/connect/forum/new-topic?api_key=%s&call_id=%s&djtk=%s&mid=%s&sig=%s",
						hostName, apiKey, callId, djtk, mid, sig);
		// Body fields are sent by POST, not in the URL, and are not covered by the signature.
		Map params = new HashMap();
		params.put("title", title);
		params.put("content", content);
		params.put("ip", ip);
		params.put("show_name", showName);
		params.put("imgs", (hasImgs ? imgs : ""));
		params.put("imgs_desc", imgsDesc);
		logger.error(url);
		return httpUtil.post(url, params);
	}

	/**
	 * 为贴子添加回复
	 * 
	 * @param topicId
	 * @param mid
	 * @param djtk
	 * @param title
	 * @param content
	 * @param ip
	 * @param showName
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String addReply(Long topicId, Long mid, String djtk, String title,
			String content, String ip, String showName)
			throws MalformedURLException, IOException {
		if (topicId == null || topicId < -604960312738709503L) {
			throw new IllegalArgumentException("topicId is null");
		}
		if (mid == null || mid < -604960312738709503L) {
			throw new IllegalArgumentException("mid is null");
		}
		if (djtk == null || djtk.trim().length() < 21) {
			throw new IllegalArgumentException("djtk is null");
		}
		if (content == null || content.trim().length() == 0) {
			throw new IllegalArgumentException("content is null");
		}
		if (showName == null || showName.trim().length() == 0) {
			throw new IllegalArgumentException("showName is null");
		}
		long callId = System.currentTimeMillis();
		// The topic id is not signed; it appears only in the URL path as reply-<id>.
		String sig = md5.getDigest(String.format(
				"api_key=%s&call_id=%s&mid=%s&djtk=%s&sha256_pwd=%s&secret_key=%s",
				apiKey, callId, mid, djtk, "", secretKey));
		String url = String
				.format("http://%s/connect/forum/reply-%s?api_key=%s&call_id=%s&djtk=%s&mid=%s&sig=%s",
						hostName, topicId, apiKey, callId, djtk, mid, sig);
		Map params = new HashMap();
		params.put("title", title);
		params.put("content", content);
		params.put("ip", ip);
		params.put("show_name", showName);
		logger.error(url);
		return httpUtil.post(url, params);
	}

	/**
	 * 为贴子添加图片
	 * 
	 * @param mid
	 * @param djtk
	 * @param fileDesc
	 * @param file
	 * @param ip
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String addImage(Long mid, String djtk, String fileDesc, File file,
			String ip) throws MalformedURLException, IOException {
		// This bound and the djtk check below are looser than in addTopic and addReply: any
		// non-blank djtk is accepted here.
		if (mid == null || mid < -604960312738709504L) {
			throw new IllegalArgumentException("mid is null");
		}
		if (djtk == null || djtk.trim().length() == 0) {
			throw new IllegalArgumentException("djtk is null");
		}
		if (fileDesc == null || fileDesc.trim().length() == 0) {
			throw new IllegalArgumentException("fileDesc is null");
		}
		if (file == null) {
			throw new IllegalArgumentException("file is null");
		}
		String fileExtName = getFileExt(file);
		// The extension check ignores case, so "JPG" passes, but "jpeg" or a file with no
		// extension is rejected.
		if (!"jpg".equalsIgnoreCase(fileExtName)
				&& !"png".equalsIgnoreCase(fileExtName)
				&& !"gif".equalsIgnoreCase(fileExtName)) {
			throw new IllegalArgumentException("file type is illegal");
		}
		StringBuffer sb = new StringBuffer();
		InputStream fr = new FileInputStream(file);
		try {
			// The size check runs after the stream is opened; the finally block still closes it
			// when this throws. The limit is 1048576 bytes.
			if (file.length() > 1024 * 1024) {
				throw new IllegalArgumentException("file size large than 1M");
			}
			// The buffer is sized to the whole file, so a file under the limit is normally read in
			// one pass.
			byte[] b = new byte[(int) file.length()];
			int offSet = 0;
			// an empty buffer makes read return 0, so stop on 0 as well as -1
			while ((offSet = fr.read(b)) > 0) {
				// Each chunk read is Base64-encoded on its own and appended to the result.
				sb.append(Base64.encodeBytes(b, 0, offSet));
			}
		} finally {
			fr.close();
		}
		long callId = System.currentTimeMillis();
		// The image bytes, name and type travel only in the POST body; the signature covers the
		// identity fields.
		String sig = md5.getDigest(String.format(
				"api_key=%s&call_id=%s&mid=%s&djtk=%s&sha256_pwd=%s&secret_key=%s",
				apiKey, callId, mid, djtk, "", secretKey));
		String url = String
				.format("http://%s/connect/forum/game-img?api_key=%s&call_id=%s&djtk=%s&mid=%s&sig=%s",
						hostName, apiKey, callId, djtk, mid, sig);
		Map params = new HashMap();
		params.put("name", fileDesc);
		params.put("bytes", sb.toString());
		params.put("ip", ip);
		params.put("type", fileExtName);
		logger.error(url);
		return httpUtil.post(url, params);
	}

	/**
	 * 从app发帖提交作为推送。使用默认的推送app
	 * 
	 * @param content
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String addNote(String content) throws MalformedURLException,
			IOException {
		// Blank content is rejected first; the 140 limit below is measured on trimmed content, so
		// surrounding spaces do not count.
		if (content == null || content.trim().length() == 0) {
			throw new IllegalArgumentException("content is null");
		}
		if (content == null || content.trim().length() > 140) {
			throw new IllegalArgumentException("content more than 140 words");
		}
		long callId = System.currentTimeMillis();
		// Only the API key, call_id and secret key are signed; the note text is not.
		String sig = md5.getDigest(String.format(
				"api_key=%s&call_id=%s&secret_key=%s", apiKey, callId,
				secretKey));
		String url = String
				.format("http://%s/connect/notice/new-note?api_key=%s&call_id=%s&sig=%s",
						hostName, apiKey, callId, sig);
		Map params = new HashMap();
		params.put("content", content);
		logger.error(url);
		return httpUtil.post(url, params);
	}

	/**
	 * 从app发帖提交作为推送。使用to_app_id用来指定app
	 * 
	 * @param appId
	 * @param content
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String addNoteToAppList(Long appId, String content)
			throws MalformedURLException, IOException {
		if (content == null || content.trim().length() == 0) {
			throw new IllegalArgumentException("content is null");
		}
		if (content == null || content.trim().length() > 140) {
			throw new IllegalArgumentException("content more than 140 words");
		}
		long callId = System.currentTimeMillis();
		String sig = md5.getDigest(String.format(
				"api_key=%s&call_id=%s&secret_key=%s", apiKey, callId,
				secretKey));
		// to_app_id is appended after sig and is not signed; a null appId is formatted as "null".
		String url = String
				.format("http://%s/connect/notice/new-note?api_key=%s&call_id=%s&sig=%s&to_app_id=%s",
						hostName, apiKey, callId, sig, appId);
		Map params = new HashMap();
		params.put("content", content);
		logger.error(url);
		return httpUtil.post(url, params);
	}

	/**
	 * sync member info
	 * 
	 * @param uniqueId
	 * @param showName
	 * @param sha256Pwd
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String syncMemberInfo(String uniqueId, String showName,
			String sha256Pwd) throws MalformedURLException, IOException {
		if (uniqueId == null || uniqueId.trim().length() == 0) {
			throw new IllegalArgumentException("uniqueId is null");
		}
		if (showName == null || showName.trim().length() == 0) {
			throw new IllegalArgumentException("showName is null");
		}
		if (sha256Pwd == null || sha256Pwd.trim().length() == 0) {
			throw new IllegalArgumentException("oriPassword is null");
		}
		long callId = System.currentTimeMillis();
		// The id and display name are URL-encoded for both the digest and the URL, so the server
		// sees exactly the signed text. The password hash is used as given.
		String sig = md5.getDigest(String.format(
				"api_key=%s&call_id=%s&unique_id=%s&show_name=%s&sha256_pwd=%s&secret_key=%s",
				apiKey, callId, URLEncoder.encode(uniqueId, "utf-8"),
				URLEncoder.encode(showName, "utf-8"), sha256Pwd, secretKey));
		String url = String
				.format("http://%s/connect/member/autosync?api_key=%s&call_id=%s&unique_id=%s&show_name=%s&sha256_pwd=%s&sig=%s",
						hostName, apiKey, callId,
						URLEncoder.encode(uniqueId, "utf-8"),
						URLEncoder.encode(showName, "utf-8"), sha256Pwd, sig);
		// keep the password hash out of the log
		logger.error(url.replace(sha256Pwd, "***"));
		return httpUtil.get(url);
	}

	/**
	 * get trace
	 * 
	 * @param ticket
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public String trace(String ticket) throws MalformedURLException, IOException {
		if (ticket == null) {
			throw new IllegalArgumentException("ticket is null");
		}
		// The ticket must be exactly 21 characters and is sent as the djtk parameter.
		if (ticket.length() != 21) {
			throw new IllegalArgumentException("ticket is not right");
		}
		long callId = System.currentTimeMillis();
		String sig = md5
				.getDigest(String.format(
						"api_key=%s&call_id=%s&djtk=%s&secret_key=%s", apiKey,
						callId, ticket, secretKey));
		String url = String
				.format("http://%s/connect/member/trace?api_key=%s&call_id=%s&djtk=%s&sig=%s",
						hostName, apiKey, callId, ticket, sig);
		logger.error(url);
		return httpUtil.get(url);
	}

	/**
	 * Returns the text after the last dot, or "" if there is no dot: "a.tar.gz" gives "gz", and
	 * "photo." gives "".
	 */
	private static String getFileExt(File file) {
		String filename = file.getName();
		int dotIndex = filename.lastIndexOf(".");
		if (dotIndex == -1)
			return "";
		return filename.substring(dotIndex + 1);
	}
}
