/*
 * Checks CalcUtils and ListUtils against fixed inputs: expressions with named variables, the range
 * of randomInt, and page slicing of a 25-element list.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.junit.Test;

/** The helpers CalcUtils and ListUtils. */
public class UtilsTest {

	@Test
	public void calcEvaluatesWithVariablesAndRandomIntStaysInItsBounds() {
		assertEquals(7, CalcUtils.calc("#{a} + #{b} * 2", "a", 1, "b", 3));
		// Integer division: 5 / 2 gives 2.
		assertEquals(2, CalcUtils.calc("#{a} / 2", "a", 5));
		// An unbound variable makes the whole expression 0, not 1.
		assertEquals(0, CalcUtils.calc("#{missing} + 1"));
		assertEquals(5, CalcUtils.randomInt(5, 5));
		for (int i = 0; i < 100; i++) {
			int r = CalcUtils.randomInt(3, 6);
			// The upper bound is exclusive, so 6 never comes out.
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
		// Pages count from 1, so page 2 starts at element 10.
		assertEquals(10, ((FastList) m.get("resultList")).get(0));
		// 25 elements at 10 a page: page 3 holds elements 20 to 24, and page 4 is empty.
		assertEquals(5, ((FastList) ListUtils.getListByPage(ls, 3, 10).get("resultList")).size());
		assertEquals(0, ((FastList) ListUtils.getListByPage(ls, 4, 10).get("resultList")).size());
		// Page 0 still gives a full page of 10.
		assertEquals(10, ((FastList) ListUtils.getListByPage(ls, 0, 10).get("resultList")).size());
	}
}
