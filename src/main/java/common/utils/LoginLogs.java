/*
 * Collects login-related log records in per-action queues and appends them to files.
 * startLogThread calls init, which creates the queues and picks the log directory, and then starts
 * a LogWorker; logs works only after init, since the queues do not exist before. Records are
 * pooled: flush returns each written Log to a free queue that logs reuses.
 */
package common.utils;

import common.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoginLogs {
	// 登录记录
	public static final int appeal = 0;// 申诉
	public static final int update_pwd = 1;// 修改密码

	private static final int act_count = 2;// =========要对应===

	private static String logsPath;

	@SuppressWarnings("unchecked")
	private static ConcurrentLinkedQueue<Log> logsList[] = new ConcurrentLinkedQueue[act_count];

	static {
		logsPath = null;
	}

	public static void init() {
		for (int i = 0; i < act_count; i++) {
			logsList[i] = new ConcurrentLinkedQueue<Log>();
		}
		// The last segment of the root path is swapped for LoginLog, giving a sibling directory;
		// if its log_ subfolder is missing, log_login under the root is used.
		String[] parts = Config.getRootPath().split("/");

		parts[parts.length - 1] = "LoginLog";

		logsPath = "/";
		for (String s : parts) {
			logsPath += s + "/";
		}
		logsPath += "/log_" + "/";

		if (!(new File(logsPath)).exists())
			logsPath = Config.getRootPath() + "/log_login" + "/";

		System.out.println("logsPath:" + logsPath);
	}

	private static ConcurrentLinkedQueue<Log> logs = new ConcurrentLinkedQueue<Log>();

	/**
	 * actCount must be appeal or update_pwd; any other value throws NullPointerException. The
	 * objects array is kept as given, not copied.
	 */
	public static void logs(int actCount, Object... objects) {
		Log log = logs.poll();

		if (log == null) {
			log = new Log(objects);
		} else {
			log.setLog(objects);
		}

		switch (actCount) {
		case appeal:
			logsList[appeal].offer(log);
			break;
		case update_pwd:
			logsList[update_pwd].offer(log);
			break;

		default:
			throw new NullPointerException("not found actCount" + actCount);
		}
	}

	public static void startLogThread() {
		init();
		Thread thread = new LogWorker();
		thread.start();
	}

	public static void flush() {
		for (int i = 0; i < act_count; i++) {
			// One file per action index, inside a folder named by DateUtils.getNowDate2(), opened
			// for appending.
			File f = new File(logsPath + DateUtils.getNowDate2() + "/" + i);

			if (!f.exists())
				f.getParentFile().mkdirs();

			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new FileWriter(f, true));
				StringBuilder sb = new StringBuilder();
				Log obj = null;
				int t = 0;
				ConcurrentLinkedQueue<Log> clq = logsList[i];
				while ((obj = clq.poll()) != null) {
					Object[] objs = obj.objs;
					if (objs == null)
						continue;
					sb.setLength(0);
					for (Object o : objs) {
						// Each line is the fields and then the record's date, every one followed
						// by '@'.
						sb.append(o).append('@');
					}
					sb.append(obj.date).append('@');
					sb.append('\n');
					bw.write(sb.toString());
					obj.clear();
					logs.offer(obj);
					if (((++t) % 50) == 0) {
						bw.flush();
					}
				}
				bw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static class Log {
		public Object[] objs;

		public String date = DateUtils.getNowDate3();

		public Log(Object[] o) {
			objs = o;
		}

		public void setLog(Object[] o) {
			objs = o;
			date = DateUtils.getNowDate3();
		}

		public void clear() {
			date = null;
			objs = null;
		}
	}
}
