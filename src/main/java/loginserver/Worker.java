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
			switch (Integer.parseInt(msg.substring(0, 1))) {
			case SmsServlet.binding_phone:
				SmsServlet.binding_Phone(msg, mbno);
				break;
			case SmsServlet.get_password:
				SmsServlet.getPassWord(msg, mbno);
				break;
			default:
				break;
			}
		} catch (NumberFormatException e) {
			SmsServlet.sendMsg(mbno, SmsServlet.badMsg);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
