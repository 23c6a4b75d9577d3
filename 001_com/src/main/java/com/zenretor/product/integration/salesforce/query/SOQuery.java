/*
 * Deprecated holder for a SOQL query string and a flag saying whether that string is URL-encoded.
 * builder() returns a private builder that adds text clause by clause and is handed back as the
 * interface for the next stage. select must come first because it replaces the text rather than
 * appending to it. encoded() should come last, because clauses added after it are not encoded.
 * query() then wraps the text and enforces the length limit.
 */
package com.zenretor.product.integration.salesforce.query;

import com.zenretor.product.integration.salesforce.query.builder.CanUseAnywhere;
import com.zenretor.product.integration.salesforce.query.builder.FromFollowing;
import com.zenretor.product.integration.salesforce.query.builder.InvalidSOQueryException;
import com.zenretor.product.integration.salesforce.query.builder.OrderByFollowing;
import com.zenretor.product.integration.salesforce.query.builder.SOQLBuilder;
import com.zenretor.product.integration.salesforce.query.builder.SelectFollowing;
import com.zenretor.product.integration.salesforce.query.builder.TypeOfFollowing;
import com.zenretor.product.integration.salesforce.query.builder.WithExpression;
import com.zenretor.rest.UrlEncoding;

import org.apache.commons.lang3.StringEscapeUtils;

@Deprecated
public class SOQuery {
	private String query;
	private boolean urlEncoded;

	private SOQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public boolean isUrlEncoded() {
		return urlEncoded;
	}

	public void setUrlEncoded(boolean urlEncoded) {
		this.urlEncoded = urlEncoded;
	}

	public static SOQLBuilder builder() {
		return new SOQLBuilderImpl();
	}


	/**
	 * One object implements every stage interface, so each method returns this, and the declared
	 * return type limits which methods the caller can reach next.
	 */
	private static class SOQLBuilderImpl
			implements SOQLBuilder, SelectFollowing,
					TypeOfFollowing, FromFollowing, OrderByFollowing {
		private String queryPrototype;
		private boolean urlEncoded = false;

		@Override
		public CanUseAnywhere encoded() {
			// Encodes the whole text built so far and replaces it, so any length check that
			// follows measures the encoded form.
			queryPrototype = UrlEncoding.encodeQueryString(queryPrototype);
			urlEncoded = true;
			return this;
		}

		@Override
		public SOQuery query() {
			SOQuery query = new SOQuery(queryPrototype);
			query.setUrlEncoded(urlEncoded);

			// The SOQuery is created first, but it is discarded by the throw when the text is
			// longer than 2000 characters; exactly 2000 is allowed.
			if (queryPrototype.length() > 2000) {
				throw new InvalidSOQueryException("Invalid SOQLQuery: query length should not exceed 2000 characters.");
			}

			return query;
		}

		@Override
		public FromFollowing usingScope(String filter) {
			queryPrototype += String.format(" USING SCOPE %s", escapeString(filter));
			return this;
		}

		@Override
		public FromFollowing where(String condition) {
			// The condition is added without escaping, so any quotes it contains reach the query
			// unchanged; with(String) works the same way.
			queryPrototype += String.format(" WHERE %s", condition);
			return this;
		}

		@Override
		public FromFollowing from(String sObject) {
			// Object and field names are escaped Java-style.
			queryPrototype += String.format(" FROM %s", escapeString(sObject));
			return this;
		}

		@Override
		public TypeOfFollowing typeOf(String typeOfField) {
			queryPrototype += String.format(" TYPEOF %s", escapeString(typeOfField));
			return this;
		}

		@Override
		public SelectFollowing select(String fields) {
			// Assigning rather than appending starts a fresh query, for example "SELECT Id, Name",
			// which then grows to "SELECT Id, Name FROM Account LIMIT 10".
			queryPrototype = String.format("SELECT %s", escapeString(fields));
			return this;
		}

		@Override
		public FromFollowing with(WithExpression withExpression) {
			// The stub is appended as it is, so it must bring its own leading space and keyword.
			queryPrototype += withExpression.getExpressionStub();
			return this;
		}

		@Override
		public FromFollowing with(String equation) {
			queryPrototype += String.format(" WITH %s", equation);
			return this;
		}

		@Override
		public FromFollowing groupBy(String fieldNames) {
			queryPrototype += String.format(" GROUP BY %s", escapeString(fieldNames));
			return this;
		}

		@Override
		public OrderByFollowing orderBy(String fieldNames) {
			queryPrototype += String.format(" ORDER BY %s", escapeString(fieldNames));
			return this;
		}

		@Override
		public FromFollowing limit(Long numRowsToShow) {
			// The numbers for limit and offset are formatted with %d and are never escaped.
			queryPrototype += String.format(" LIMIT %d", numRowsToShow);
			return this;
		}

		@Override
		public FromFollowing offset(Long numRowsToSkip) {
			queryPrototype += String.format(" OFFSET %d", numRowsToSkip);
			return this;
		}

		@Override
		public FromFollowing ascending() {
			// Adds only the direction keyword, so it belongs right after orderBy.
			queryPrototype += " ASC";
			return this;
		}

		@Override
		public FromFollowing descending() {
			queryPrototype += " DESC";
			return this;
		}

		private String escapeString(String str) {
			// escapeJava puts backslashes before quotes and backslashes and turns control
			// characters into escape sequences.
			return StringEscapeUtils.escapeJava(str);
		}
	}
}
