/*
 * Cuts one page out of a list and returns it with the page count in a map.
 */
package common.utils;

import javolution.util.FastList;
import javolution.util.FastMap;

public class ListUtils {
	/**
	 * Pages count from 1, lower values mean page 1: 23 items at size 10 give totalPage 3, page 3
	 * holds items 20-22 and page 4 is empty. A null list returns a map without keys.
	 */
	public static FastMap getListByPage(FastList ls, int currentPage,
			int pageSize) {
		FastMap m = new FastMap();
		int totalPage = 0;
		int totalNum = 0;
		int beginNum = 0;
		int endNum = 0;
		FastList result = new FastList();
		if (ls != null) {
			totalNum = ls.size();
			totalPage = (totalNum + pageSize - 1) / pageSize;
			if (currentPage > 1) {
				beginNum = (currentPage - 1) * pageSize;
				if (totalNum >= beginNum + pageSize) {
					endNum = beginNum + pageSize;
				} else {
					endNum = totalNum;
				}
			} else {
				beginNum = 0;
				if (totalNum >= pageSize) {
					endNum = pageSize;
				} else {
					endNum = totalNum;
				}
			}
			for (int i = 0; i < endNum - beginNum; i++) {
				result.add(ls.get(beginNum + i));
			}
			m.put("resultList", result);
			m.put("totalPage", totalPage);
		}
		return m;
	}
}
