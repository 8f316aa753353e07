/*
 * Third-party login and registration work goes to a shared thread pool. login and regUser submit a
 * Worker_ or UserRegy6 at once. ydlogin goes through mlogin, which parks work in two static maps
 * keyed by uid until a second request with the same uid arrives, and runs it only if both carry
 * the same key. isOtherLogin decides from the union id whether an account takes this path.
 */
package loginserver;

import common.Def;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import network.UserSession;

import org.json.JSONObject;

public class OtherLogin {
	public static Map<String,String> yidong_map_key = new HashMap<String,String>();
	public static Map<String,Worker_> yidong_map_work = new HashMap<String, Worker_>();
	//==============以下线程池===================================
	
	/**
	 * 初始线程池默认值
	 */
	static final int deful_thread_pool = 10;
	
	/**
	 * 线程池最大值
	 */
	static final int max_thread_pool = Integer.MAX_VALUE;
	
	/**
	 * With an unbounded LinkedBlockingQueue, extra tasks wait in the queue instead of starting
	 * threads, so the pool stays at 20 threads, the five-minute keep-alive never retires one, and
	 * AbortPolicy rejects tasks only after shutdown.
	 */
	public static ThreadPoolExecutor runThreadPool = new ThreadPoolExecutor(
			deful_thread_pool * 2, max_thread_pool, 5*60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.AbortPolicy());
	//==========================================================================
	
	public static void main(String[] args)throws Exception{
		// Parses a sample reply and prints state.code; it touches no other member.
		String rc = "{\"id\":1334643981668,\"state\":{\"code\":1,\"msg\":\"操作已完成\"},\"data\":{\"ucid\":47172851,\"nickName\":\"\"}}";
		JSONObject jb = new JSONObject(rc);
		Object code = jb.getJSONObject("state").getInt("code");
		System.out.println(code);
	}
	
	public static boolean isOtherLogin(int unionid) {
		// Fixed ranges pass without a lookup: 250 or 10300 return true, while 500 is true only if
		// it appears in Def.unionids.
		if ((unionid >= 201 && unionid <= 400) || (unionid>=10201 && unionid<=10400)) {
			return true;
		}

		for (Integer id : Def.unionids) {
			if (unionid == id) {
				return true;
			}
		}
		return false;
	}

	public static void login(String name,String password,int unionId,String ip,
			String ua,int sdk,UserSession session){
		Worker_ w = new Worker_(name, password, unionId, ip, ua,sdk,session);
		runThreadPool.execute(w);
	}
	
	public static void ydlogin(String name,String password,int unionId,String ip,
			String ua,int sdk,UserSession session){
		
		Worker_ w = new Worker_(name, password, unionId, ip, ua, sdk, session);
		// The account name serves as the pairing uid and the password as the key.
		mlogin(name, password,w);//登陆异步化
	}
	
	/**
	 * 同一uid的两次请求配对，key一致时才执行登陆
	 */
	public static void mlogin(String uid,String key,Worker_ work){
		// A request without a worker runs the stored worker when the keys match. Otherwise it
		// records its key with a null worker, overwriting any earlier entry for that uid.
		if(work==null){
			if(yidong_map_key.containsKey(uid)){
				work = yidong_map_work.get(uid);
				String tkey = yidong_map_key.get(uid);
				if(key.equals(tkey)&&work!=null){
					runThreadPool.execute(work);
					yidong_map_key.remove(uid);
					yidong_map_work.remove(uid);
					return;
				}
			}
			yidong_map_key.put(uid, key);
			yidong_map_work.put(uid, work);
		}else{
			// A request with a worker consumes any pending entry for the uid and runs its own
			// worker only if the keys match; the entry is dropped either way. Example:
			// ("u1","k",null) stores k, then ("u1","k",w) runs w and clears u1.
			if(yidong_map_key.containsKey(uid)){
				String tkey = yidong_map_key.get(uid);
				if(key.equals(tkey)){
					runThreadPool.execute(work);
				}
				yidong_map_key.remove(uid);
				yidong_map_work.remove(uid);
			}else{
				yidong_map_key.put(uid, key);
				yidong_map_work.put(uid, work);
			}
		}
	}
	
	public static void regUser(UserSession session,String username,String passWord,
			String uid,String ip,String ua){
		UserRegy6 w = new UserRegy6(session, username, passWord, uid, ip, ua);
		runThreadPool.execute(w);
	}
	
	
}
