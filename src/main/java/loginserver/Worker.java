package loginserver;

import common.utils.StringUtils;

import java.sql.SQLException;

/**
 * Handles one SMS for BindingService by its first digit, as SmsServlet.handleNewMsg does.
 */
class Worker implements Runnable {

	private String mbno;
	private String msg;

	public Worker(String mbno, String msg) {
		this.mbno = mbno;
		this.msg = msg;
	}

	@Override
	public void run() {
		if (StringUtils.isEmpty(msg)) {
			return;
		}
		try {
			SmsServlet.handleMsg(msg, mbno);
		} catch (NumberFormatException e) {
			SmsServlet.sendMsg(mbno, SmsServlet.badMsg);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
