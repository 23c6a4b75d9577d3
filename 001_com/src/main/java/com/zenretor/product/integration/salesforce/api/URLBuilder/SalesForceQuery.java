/*
 * Builds a URL query string for a Salesforce SOQL query, such as
 * "?q=SELECT+Id+,+Name+FROM+Account+WHERE+Name+=+'A+B'". The fluent setters collect the select,
 * from, where and value parts, and getQuery joins them at the end. Only the comparison value is
 * escaped and URL-encoded; the field and object names are inserted exactly as given.
 */
package com.zenretor.product.integration.salesforce.api.URLBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SalesForceQuery {

	private static final String QUERY_COMMA = ",";
	private static final String QUERY_INIT = "q=";
	private static final String QUESTION_MARK = "?";
	private static final String QUERY_SELECT = "SELECT";
	private static final String QUERY_FROM = "FROM";
	private static final String QUERY_WHERE = "WHERE";
	private static final String QUERY_PLUS = "+";
	private static final String QUERY_EQUALS = "=";
	private static final String QUERY_LIKE = "LIKE";

	/**
	 * Holds the selected fields already joined with "+,+"; it starts empty so that the first
	 * addSelect call stores its field without a separator.
	 */
	private String selects = "";
	private String from = "";
	private String where = "";
	private String whereValue = "";

	public String getQuery() {
		StringBuilder builder = new StringBuilder();
		builder.append(QUESTION_MARK);
		builder.append(QUERY_INIT);
		builder.append(QUERY_SELECT); 
		builder.append(QUERY_PLUS);
		builder.append(selects);
		builder.append(QUERY_PLUS);
		builder.append(QUERY_FROM);
		builder.append(QUERY_PLUS);
		builder.append(from);
		// The WHERE clause is added only when a field was set. whereValue follows the field
		// directly, so it must begin with its own "+" separator.
		if (!where.equals("")) {
			builder.append(QUERY_PLUS);
			builder.append(QUERY_WHERE);
			builder.append(QUERY_PLUS);
			builder.append(where);
			builder.append(whereValue);
		}
		return builder.toString();
	}

	public SalesForceQuery select(String select) {
		addSelect(select);
		return this;
	}

	public SalesForceQuery select(List<String> selects) {
		for (String select : selects) {
			addSelect(select);
		}
		return this;
	}


	public SalesForceQuery select(String... select) {
		for (String string : select) {
			addSelect(string);
		}
		return this;
	}

	/**
	 * Appends one field. For example, adding "Id" and then "Name" gives "Id+,+Name". Calls add up
	 * across all select overloads and are never cleared.
	 */
	private void addSelect(String string) {
		if(selects.isEmpty()){
			selects = string;
		}else{
			selects = selects + QUERY_PLUS + QUERY_COMMA + QUERY_PLUS + string;
		}
	}

	public SalesForceQuery from(String from) {
		this.from = from;
		return this;
	}

	public SalesForceQuery where(String where) {
		this.where = where;
		return this;
	}

	public SalesForceQuery is(String value) {
		// Replaces any earlier is or isLike value, so only the last one is used; the quotes wrap
		// the escaped, encoded value.
		this.whereValue = QUERY_PLUS + QUERY_EQUALS + QUERY_PLUS + "'" + escapeValue(value) + "'";
		return this;
	}
	
	public SalesForceQuery isLike(String value) {
		this.whereValue = QUERY_PLUS + QUERY_LIKE + QUERY_PLUS + "'" + escapeValue(value) + "'";
		return this;
	}

	private static String escapeValue(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added in front of each quote would itself be doubled. URLEncoder then turns spaces into
		// "+", matching the separators.
		return encode(value.replace("\\", "\\\\").replace("'", "\\'"));
	}

	private static String encode(String value) {
		try {
			// Every Java platform must support UTF-8, so the checked exception is only rethrown
			// unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	

}
