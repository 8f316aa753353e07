/*
 * Contract shared by the admin HTTP handlers: exec reads the request and writes its result into
 * the given response.
 */
package admin;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

public interface IAdminHandler extends Cloneable{
	
	public void exec(HttpRequest request,HttpResponse response);

}
