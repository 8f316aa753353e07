/*
 * Routes a login or a registration by unionId to a channel handler and runs that handler on a
 * shared pool. login and reg first replace a non-integer unionId with "0". loginAdt or regAdt then
 * picks the handler class and copies every request field onto it, and the pool executes it. reg
 * also sets isReg before execution. The caller gets no result back, so any outcome comes from the
 * handler's own run.
 */
package thrid;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import network.UserSession;

public class ThridLoginService {
	static final int max_thread_pool = Integer.MAX_VALUE;
	/**
	 * With an unbounded LinkedBlockingQueue the pool stays at 20 threads and extra tasks wait in
	 * the queue. AbortPolicy rejects a task only if the queue is full or the pool is shut down.
	 */
	public static ThreadPoolExecutor runThreadPool = new ThreadPoolExecutor(20,max_thread_pool,300,TimeUnit.SECONDS,new LinkedBlockingQueue(),new ThreadPoolExecutor.AbortPolicy());
	
	public static AbsLoginImpl loginAdt(String name,String password,String unionId,String ip,String ua,int sdk,UserSession session) {
		AbsLoginImpl impl = null;
		// Each literal unionId picks one handler class, so "80011" selects PPassetLoginImpl. Any
		// other value, including "0" or "080011", falls to DefaultLoginImpl.
		if("80003".equals(unionId)) {
			impl = new UCLoginImpl();
		} else if("80002".equals(unionId)) {
			impl = new N91LoginImpl();
		} else if("80004".equals(unionId)) {
			impl = new DjLoginImpl();
		} else if("80005".equals(unionId)) {
			impl = new GGGLoginImpl();
		} else if("80006".equals(unionId)) {
			impl = new DuokuLoginImpl();
		} else if("80007".equals(unionId)) {
			impl = new XiaomiLoginImpl();
		} else if("80008".equals(unionId)) {
			impl = new DouwanLoginImpl();
		} else if("80009".equals(unionId)) {
			impl = new Wan5gLoginImpl();
		} else if("80010".equals(unionId)) {
			impl = new TongbuLoginImpl();
		} else if("80011".equals(unionId)) {
			impl = new PPassetLoginImpl();
		} else if("80012".equals(unionId)) {
			impl = new BRLoginImpl();
		} else if("80013".equals(unionId)) {
			impl = new K3LoginImpl();
		} else {
			impl = new DefaultLoginImpl();
		}
		
		impl.ip = ip;
		impl.name = name;
		impl.password = password;
		impl.unionId = unionId;
		impl.ua = ua;
		impl.sdk = sdk;
		impl.session = session;
		
		return impl;
	}
	
	
	public static AbsLoginImpl regAdt(String name,String password,String unionId,String ip,String ua,int sdk,UserSession session) {
		AbsLoginImpl impl = null;
		// Only "7000" gets a channel-specific registration handler; every other unionId registers
		// through DefaultLoginImpl.
		if("7000".equals(unionId)) {
			impl = new BRLoginImpl();
		} else {
			impl = new DefaultLoginImpl();
		}
		
		impl.ip = ip;
		impl.name = name;
		impl.password = password;
		impl.unionId = unionId;
		impl.ua = ua;
		impl.sdk = sdk;
		impl.session = session;
		
		return impl;
	}
	
	
	public static void login(String name,String password,String unionId,String ip,String ua,int sdk,UserSession session) {
		try {
			// The parse only validates, and the value stays a string. So "abc" becomes "0" and is
			// routed to DefaultLoginImpl.
			Integer.parseInt(unionId);
		} catch (Exception e) {
			unionId = "0";
		}
		
		AbsLoginImpl impl = loginAdt(name, password, unionId, ip, ua, sdk, session);
		
		runThreadPool.execute(impl);
	}
	
	public static void reg(String name,String password,String unionId,String ip,String ua,int sdk,UserSession session) {
		try {
			Integer.parseInt(unionId);
		} catch (Exception e) {
			unionId = "0";
		}
		
		AbsLoginImpl impl = regAdt(name, password, unionId, ip, ua, sdk, session);
		// Set after regAdt and before execute, so the task already sees it when it starts.
		impl.isReg = true;
		
		runThreadPool.execute(impl);
	}
	
	
}
