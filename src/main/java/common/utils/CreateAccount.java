/*
 * Generates 49,999 login accounts named "a" plus a number from 100002 upward, with ids from 3001
 * and a random six-digit password each. It writes an INSERT statement per account, holding the
 * password encrypted through StringUtils.encrypt, to one text file, and the matching name,password
 * pairs in plain text to another.
 */
package common.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CreateAccount {
	static String account = "a";

	public static void main(String[] args) {
		int id = 3001;
		int ac = 100001;
		String key = "";
		List<String> sqls = new ArrayList<String>();
		List<String> ps = new ArrayList<String>();
		int ran = 0;
		SecureRandom random = new SecureRandom();
		for (int i = 1; i < 50000; i++) {
			ac++;
			// nextInt(900000) + 100000 keeps the password in 100000 to 999999.
			ran = random.nextInt(900000) + 100000;

			key = StringUtils.encrypt(String.valueOf(ran), "PASSWORD_KEY_PLACEHOLDER");
			String sql = new StringBuilder(
					"INSERT INTO `Login` (id, name, password, createDate, lastLogin, state, unionId, phone, ua, answer)"
					+ " VALUES ('").append(id).append("','a")
					.append(ac).append("', '").append(key).append(
							"', '2011-04-20 00:00:00', '2011-04-20 00:00:00', '0', '1', null, 'bot', null);")
					.toString();
			id++;
			sqls.add(sql);
			ps.add(new StringBuilder("a").append(ac).append(",").append(ran)
					.toString());
		}

		try (FileWriter sqlsf = new FileWriter("e:/acc_sqls.txt"); FileWriter accf = new FileWriter("e:/acc.txt")) {
			IOUtils.writeLines(sqls, "\n", sqlsf);
			IOUtils.writeLines(ps, "\n", accf);
			sqlsf.flush();
			accf.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
