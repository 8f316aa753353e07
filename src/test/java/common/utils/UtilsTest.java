package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The small programs and helpers: CreateAccount, CalcUtils, ListUtils. */
public class UtilsTest {

	@Test
	public void createAccountWritesTheAccountSqlAndThePlainList() throws Exception {
		File e = new File("e:");
		e.mkdir();
		try {
			CreateAccount.main(new String[0]);
			List<String> sqls = Files.readAllLines(new File(e, "acc_sqls.txt").toPath());
			List<String> plain = Files.readAllLines(new File(e, "acc.txt").toPath());
			assertEquals(49999, sqls.size());
			assertEquals(49999, plain.size());
			String[] first = plain.get(0).split(",");
			assertEquals("a100002", first[0]);
			assertTrue(sqls.get(0), sqls.get(0).startsWith("INSERT INTO `Login` VALUES ('3001','a100002', '"));
			String key = sqls.get(0).split("'")[5];
			assertEquals(first[1], StringUtils.decrypt(key, "YOUR_PASSWORD_KEY"));
			assertTrue(plain.get(49998).startsWith("a150000,"));
		} finally {
			FileUtils.deleteDirectory(e);
		}
	}

	@Test
	public void calcEvaluatesWithVariablesAndRandomIntStaysInItsBounds() {
		assertEquals(7, CalcUtils.calc("#{a} + #{b} * 2", "a", 1, "b", 3));
		assertEquals(2, CalcUtils.calc("#{a} / 2", "a", 5));
		assertEquals(0, CalcUtils.calc("#{missing} + 1"));
		assertEquals(5, CalcUtils.randomInt(5, 5));
		for (int i = 0; i < 100; i++) {
			int r = CalcUtils.randomInt(3, 6);
			assertTrue(String.valueOf(r), r >= 3 && r < 6);
		}
	}

	@Test
	public void listPagesAreMiddleLastShortAndEmptyPastTheEnd() {
		FastList<Integer> ls = new FastList<Integer>();
		for (int i = 0; i < 25; i++) {
			ls.add(i);
		}
		FastMap m = ListUtils.getListByPage(ls, 2, 10);
		assertEquals(3, m.get("totalPage"));
		assertEquals(10, ((FastList) m.get("resultList")).size());
		assertEquals(10, ((FastList) m.get("resultList")).get(0));
		assertEquals(5, ((FastList) ListUtils.getListByPage(ls, 3, 10).get("resultList")).size());
		assertEquals(0, ((FastList) ListUtils.getListByPage(ls, 4, 10).get("resultList")).size());
		assertEquals(10, ((FastList) ListUtils.getListByPage(ls, 0, 10).get("resultList")).size());
	}
}
