/*
 * Evaluates arithmetic expressions with a pooled jeval Evaluator and wraps random integer ranges
 * from RandomUtils.
 */
package common.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.sourceforge.jeval.Evaluator;

import org.apache.commons.lang.math.RandomUtils;

public class CalcUtils {

	private static ConcurrentLinkedQueue<Evaluator> evaCache = new ConcurrentLinkedQueue<Evaluator>();

	/**
	 * Arguments pair a variable name with a value; the result is truncated toward zero, any
	 * failure returns 0, and the evaluator is cleared and returned to the pool in finally.
	 */
	public static int calc(String expr, Object... objects) {
		Evaluator eva = evaCache.poll();
		try {
			if (eva == null) {
				eva = new Evaluator();
			}
			if (objects != null) {
				int len = objects.length;
				for (int i = 0; i < len; i++) {
					String s = (String) objects[i];
					eva.putVariable(s, String.valueOf(objects[++i]));
				}
			}

			String s = eva.evaluate(expr);

			return Double.valueOf(s).intValue();
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (eva != null) {
				eva.clearVariables();
				evaCache.offer(eva);
			}
		}
		return 0;
	}

	public static int randomInt(int r) {
		if (r <= 0)
			return 0;
		return RandomUtils.nextInt(r);
	}

	/**
	 * Returns s to e-1, e.g. (5, 8) gives 5, 6 or 7; e <= s returns s.
	 */
	public static int randomInt(int s, int e) {
		int r = e - s;
		r = randomInt(r);
		return r + s;
	}
}
