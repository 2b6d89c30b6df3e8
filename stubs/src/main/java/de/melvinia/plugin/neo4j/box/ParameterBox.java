// Stands in for the graph plugin's ParameterBox: search criteria (label, property, value, how to
// compare) plus paging and sorting of a list view; the data helpers turn it into Cypher.
package de.melvinia.plugin.neo4j.box;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.melvinia.plugin.neo4j.container.base.OrderBy;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;

public class ParameterBox {

	/** one search criterion */
	public record Criterion(String label, String property, String value, SearchDetail detail) {
	}

	private final List<Criterion> parameters = new ArrayList<Criterion>();
	private int pagesize = 0;
	private int page = 1;
	private String nodecount = null;
	private String sortBy = null;
	private OrderBy sortDirection = OrderBy.ASC;
	private String sortType = null;

	/** a criterion with a null or empty value is left out */
	public void addParameter(String label, String property, String value, SearchDetail detail) {
		if (value == null || value.isEmpty()) return;
		parameters.add(new Criterion(label, property, value, detail));
	}

	public void pageAndSort(int pagesize, int page, String sortdirection, String sortfield, String sorttype) {
		pageAndSort(pagesize, page, null, sortdirection, sortfield, sorttype);
	}

	public void pageAndSort(int pagesize, int page, String nodecount, String sortdirection, String sortfield, String sorttype) {
		this.pagesize = Math.max(pagesize, 0);
		this.page = Math.max(page, 1);
		this.nodecount = nodecount;
		setSortBy(sortfield);
		setSortDirection("desc".equalsIgnoreCase(sortdirection) ? OrderBy.DESC : OrderBy.ASC);
		setSortType(sorttype);
	}

	public void pageAndSort(String pagesize, String page, String sortdirection, String sortfield, String sorttype) {
		pageAndSort(pagesize, page, null, sortdirection, sortfield, sorttype);
	}

	public void pageAndSort(String pagesize, String page, String nodecount, String sortdirection, String sortfield, String sorttype) {
		pageAndSort(toInt(pagesize, 0), toInt(page, 1), nodecount, sortdirection, sortfield, sorttype);
	}

	private static int toInt(String s, int otherwise) {
		try {
			return s == null ? otherwise : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/**
	 * The WHERE clause of the criteria whose label has an alias in labelToAlias, values bound
	 * through qp; "" when there is none.
	 */
	public String where(Map<String, String> labelToAlias, QueryParameters qp) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Criterion c : parameters) {
			String alias = labelToAlias.get(c.label());
			if (alias == null) continue;
			sb.append(sb.length() == 0 ? " WHERE " : " AND ");
			sb.append(alias).append(".`").append(c.property().replace("`", "``")).append("` ")
					.append(c.detail().operator()).append(' ')
					.append(qp.addParameter("box" + (i++), c.value(), alias));
		}
		return sb.toString();
	}

	/** " ORDER BY alias.sortfield ASC|DESC", or "" without a sort field */
	public String orderBy(String alias) {
		if (sortBy == null || sortBy.isEmpty()) return "";
		return " ORDER BY " + alias + ".`" + sortBy.replace("`", "``") + "` " + sortDirection.name();
	}

	public List<Criterion> getParameters() {
		return parameters;
	}

	public int getPagesize() {
		return pagesize;
	}

	public int getPage() {
		return page;
	}

	public String getNodecount() {
		return nodecount;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public OrderBy getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(OrderBy sortDirection) {
		this.sortDirection = sortDirection == null ? OrderBy.ASC : sortDirection;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}
}
