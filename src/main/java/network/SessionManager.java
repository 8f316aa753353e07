/*
 * Static registry shared by the handlers: channelMap finds a channel's session, sessionMap finds
 * one by login id, and a thread-local holds the session of the packet being handled on the current
 * thread. The maps are concurrent because pool threads of many channels use them at once.
 */
package network;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SessionManager {

	/**
	 * Set at the start of messageReceived and removed in its finally block, so it holds a value
	 * only during packet handling.
	 */
	static ThreadLocal<UserSession> session_ThreadLocal = new ThreadLocal<UserSession>();

	/**
	 * Handlers read this with get() when building a session.
	 */
	public static AtomicLong sessionId = new AtomicLong(0L);

	static private ConcurrentHashMap<Long, UserSession> sessionMap = new ConcurrentHashMap<Long, UserSession>();

	static private ConcurrentHashMap<Integer, UserSession> channelMap = new ConcurrentHashMap<Integer, UserSession>();

	public static UserSession putSession(long key, UserSession session) {
		return sessionMap.put(key, session);
	}

	public static UserSession getSession(long key) {
		return sessionMap.get(key);
	}

	public static UserSession removeSession(long key) {
		return sessionMap.remove(key);
	}

	public static UserSession putChannel(int key, UserSession session) {
		return channelMap.put(key, session);
	}

	public static UserSession getChannel(int key) {
		return channelMap.get(key);
	}

	public static UserSession removeChannel(int key) {
		return channelMap.remove(key);
	}

	public static int sessionSize() {
		return sessionMap.size();
	}

	public static UserSession get() {
		return session_ThreadLocal.get();
	}

	public static void set(UserSession session) {
		session_ThreadLocal.set(session);
	}

	public static void remove() {
		session_ThreadLocal.remove();
	}
}
