/*
 * Background thread that writes the queued login logs to disk every 30 seconds until
 * Config.threadRunFlag turns false, checked once per cycle.
 */
package common.utils;

import common.Config;

class LogWorker extends Thread {
	@Override
	public void run() {
		while (true) {
			if (!Config.threadRunFlag)
				break;
			try {
				LoginLogs.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					sleep(30 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
