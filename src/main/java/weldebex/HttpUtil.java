/*
 * Makes blocking HTTP calls and returns the response body as UTF-8 text. open applies one timeout
 * to both connecting and reading, and body reads the whole stream and always disconnects. get and
 * post share both steps; post first writes a URL-encoded form.
 */
package weldebex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpUtil {

	/**
	 * Milliseconds, as HttpURLConnection takes them; it stays 0 until setTimeout is called, and
	 * HttpURLConnection treats 0 as no timeout.
	 */
	private int timeout;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn;
	}

	private static String body(HttpURLConnection conn) throws IOException {
		// getInputStream throws IOException on an error status such as 404, so an error body is
		// never returned.
		try (InputStream in = conn.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}

	public String get(String url) throws IOException {
		return body(open(url));
	}

	/** Posts the params as a form body. */
	public String post(String url, Map params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Object o : params.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (form.length() > 0) {
				form.append('&');
			}
			// A null value is sent as empty, so {a=null} gives "a=".
			form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The output stream must be closed before body calls getInputStream, which completes the
		// request.
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return body(conn);
	}
}
