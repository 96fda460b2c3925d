/*
 * Holds the parts of a query: a select clause, source tables, filter conditions, sort orders and
 * paging values. The lists start empty, and the getters return the fields themselves, so filters
 * are appended through getFilters. The isNeed checks report which optional parts a query carries.
 */
package common.db;

import java.util.ArrayList;
import java.util.List;

public class QueryParam {

	public enum OrderType {
		ASC, DESC
	}

	public enum FilterType {
		LIKE, EQUALS, GREATETHAN, GREATEEQUAL, LESSTHAN, LESSEQUAL, NOTEQUAL, IN
	}

	/**
	 * One condition: a name, a comparison kind and the value to compare with.
	 */
	public static class QueryFilter {
		public String name;
		public FilterType type;
		public Object value;
	}

	public static class QueryOrder {
		public String name;
		public OrderType type;
	}

	private String select;

	private List<String> from = new ArrayList<String>();

	private List<QueryFilter> filters = new ArrayList<QueryFilter>();

	private List<QueryOrder> orders = new ArrayList<QueryOrder>();

	private int indexPage = 0;

	// 0: no paging
	private int pageSize = 0;

	private int totalCounts = 0;

	/**
	 * Sort keys stay in the order of these calls.
	 */
	public void addOrder(String name, OrderType type) {
		QueryOrder order = new QueryOrder();
		order.name = name;
		order.type = type;
		orders.add(order);
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public void addFrom(String table) {
		from.add(table);
	}

	public List<String> getFrom() {
		return from;
	}

	public List<QueryFilter> getFilters() {
		return filters;
	}

	public List<QueryOrder> getOrders() {
		return orders;
	}

	public boolean isNeedFilter() {
		return filters.size() > 0;
	}

	public boolean isNeedOrder() {
		return orders.size() > 0;
	}

	/**
	 * Paging is on only for a positive page size, so zero or a negative value means every row is
	 * returned.
	 */
	public boolean isNeedPage() {
		return pageSize > 0;
	}

	public int getIndexPage() {
		return indexPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setTotalCounts(int totalCounts) {
		this.totalCounts = totalCounts;
	}
}
