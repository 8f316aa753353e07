/*
 * Answers an HTTP query with an account's alternate name or password as plain text. The URI's
 * third "/" segment holds two "&"-separated key=value pairs, loginId and type, in either order.
 * Type 0 returns the bean's name field and type 1 its password field; any other type, a short URI
 * or an exception yields "-1".
 */
package admin;

import loginserver.LoginBean;
import loginserver.LoginDAO;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class YDcheckServerHandler implements IAdminHandler {

	@Override
	public void exec(HttpRequest request, HttpResponse response) {
		try {
			int result = 0;
			response.addHeader("Content-Type", "text/plain; charset=UTF8");
			String uri = request.getUri();
			String loginId="-1";
			String type="-1";
			String rc="-1";

			
			String[] s = uri.split("/");
			if (s == null || s.length < 3) {
				result = 1;
			}
			
			// ss stays null when the URI has fewer than three segments, and the result checks
			// below then skip all parsing.
			String[] ss = result == 0 ? s[2].split("&") : null;
 
			if (result == 0) {
				// Only the first pair is inspected to decide the order; for example
				// "type=1&loginId=42" gives type "1" and loginId "42".
				if (ss[0].contains("loginId")) {
					loginId = ss[0].split("=")[1];
					type = ss[1].split("=")[1];
				} else {
					type = ss[0].split("=")[1];
					loginId = ss[1].split("=")[1];
				}

			} 
			
			if(result!= 1  && !type.equals("-1")){
				
				// A non-numeric loginId throws NumberFormatException, which the catch below turns
				// into a "-1" reply.
				LoginBean lb = LoginDAO.getLoginBean(Integer.valueOf(loginId));
				//type 0:name 1:password
				if(type.equals("0")){
					rc = String.valueOf(lb.getNameOther());
				}else if(type.equals("1")){
					rc = String.valueOf(lb.getPasswordOther());
				}
			}else{
				rc="-1";
			}

            response.getContent().writeBytes(rc.trim().getBytes());
            
		} catch (Exception e) {
			e.printStackTrace();
			response.getContent().writeBytes("-1".getBytes());
		}
	}

	public static void main(String[] args) throws Exception {
		

	}
}
