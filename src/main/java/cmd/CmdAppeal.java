/*
 * Records account recovery appeals and limits each account to three per calendar day. The static
 * limit map is shared by every instance and keys an Appeal record by account id. A logged appeal
 * either raises the same-day count or resets it to 1 on a new day, and each outcome is reported to
 * the session through SC2UpdateBang.
 */
package cmd;

import common.utils.LoginLogs;

import java.util.Date;

import loginserver.LoginBean;
import loginserver.UserService;

import net.sf.ehcache.store.chm.ConcurrentHashMap;

import org.apache.commons.lang.time.DateUtils;

import packets.SC2UpdateBang;

public class CmdAppeal extends Cmd {

	private static ConcurrentHashMap<Integer, Appeal> limit = new ConcurrentHashMap<Integer, Appeal>();

	@Override
	public void run(String[] params) throws Exception {
		// params[0] is not read; params[1] through params[8] must all be present, otherwise an
		// ArrayIndexOutOfBoundsException is thrown.
		String account = params[1].trim();
		String server = params[2].trim();
		String roleName = params[3].trim();
		String model = params[4].trim();
		String phoneNum = params[5].trim();
		String lastLoginTime = params[6].trim();
		String lastMoney = params[7].trim();
		String lastMoneyTime = params[8].trim();
		
		if (account == null || server == null || roleName == null
				|| model == null || phoneNum == null || lastLoginTime == null) {
			SC2UpdateBang.send(session, SC2UpdateBang.appeal_badMsg);
			return;
		}

		LoginBean loginbean = UserService.getLoginBean(account);
		if (loginbean == null) {
			SC2UpdateBang.send(session, SC2UpdateBang.appeal_noAccount);
			return;
		}
		// Example: after two appeals today cout is 2; a third is logged and raises it to 3, a
		// fourth is refused with appeal_overLimit, and the first appeal tomorrow resets cout to 1.
		Appeal appeal = limit.get(loginbean.getId());
		if (appeal != null) {// 已有申诉记录
			if (DateUtils.isSameDay(appeal.lastTime, new Date())) {
				// 申诉三次
				if (appeal.cout < 3) {
					LoginLogs.logs(LoginLogs.appeal,account, server, roleName, model,phoneNum, lastLoginTime, lastMoney, lastMoneyTime);
					appeal.cout++;
					SC2UpdateBang.send(session, SC2UpdateBang.appeal_success);
				} else {
					SC2UpdateBang.send(session, SC2UpdateBang.appeal_overLimit);
				}
			} else {// 不同天，可以申诉，并更新
				LoginLogs.logs(LoginLogs.appeal,account, server, roleName, model,phoneNum, lastLoginTime, lastMoney, lastMoneyTime);
				appeal.cout = 1;
				appeal.lastTime = new Date();
				SC2UpdateBang.send(session, SC2UpdateBang.appeal_success);
			}
		} else {// 设为申诉
			LoginLogs.logs(LoginLogs.appeal,account, server, roleName, model,phoneNum, lastLoginTime, lastMoney, lastMoneyTime);
			Appeal a = new Appeal();
			a.cout = 1;
			a.lastTime = new Date();
			limit.put(loginbean.getId(), a);
			SC2UpdateBang.send(session, SC2UpdateBang.appeal_success);
		}
			

	}

	/**
	 * Per-account appeal state: the time of the last counted appeal and how many were counted on
	 * that day.
	 */
	class Appeal{

		Date lastTime;
		int cout;
	}
}
