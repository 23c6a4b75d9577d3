/*
 * Assembles REST endpoint URLs from a server base, given to the constructor, plus fixed path
 * segments. It covers the sobjects list, a single object, that object's describe, a query, a
 * next-records path and a record by id. buildObjectUrl and buildObjectDescribeURL extend
 * buildSobjectsURL. The query URL takes its text from SalesForceQuery.getQuery.
 */
package com.zenretor.product.integration.salesforce.api.URLBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds URLs for the available operations in the Salesforce APIs
 */
public class SalesForceURLBuilder {

	private static final Logger log = LoggerFactory.getLogger(SalesForceURLBuilder.class);

	private final String SALESFORCE_BASE_URL;
	private final String SALESFORCE_SERVICE = "/services";
	private final String SALESFORCE_DATA = "/data";
	private final String API_VERSION = "/v34.0";
	private final String SOBJECTS = "/sobjects";
	private final String DESCRIBE = "/describe";
	private final String QUERY = "/query";

	public SalesForceURLBuilder(String server) {
		SALESFORCE_BASE_URL = server;
	}

	public String buildSobjectsURL() {

		String baseUrl = SALESFORCE_BASE_URL;
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}

		String url = baseUrl + SALESFORCE_SERVICE + SALESFORCE_DATA + API_VERSION + SOBJECTS;
		log.debug("Build URL was: " + url);
		return url;
	}

	public String buildObjectUrl(String apiName) {
		apiName = addLeadingSlash(apiName);

		String url = buildSobjectsURL() + apiName;
		log.debug("Build URL was: " + url);
		return url;
	}

	public String buildObjectDescribeURL(String apiName) {
		apiName = addLeadingSlash(apiName);

		String url = buildSobjectsURL() + apiName + DESCRIBE;
		log.debug("Build URL was: " + url);
		return url;
	}

	public String buildQueryURL(SalesForceQuery query) {

		String queryString = query.getQuery();
		// getQuery starts with "?", so this prepends "/", giving ".../query/?q=...".
		queryString = addLeadingSlash(queryString);

		String url = SALESFORCE_BASE_URL + SALESFORCE_SERVICE + SALESFORCE_DATA + API_VERSION + QUERY + queryString;
		log.debug("Build URL was: " + url);
		return url;
	}

	/**
	 * The given path is appended unchanged, with none of the slash handling the other methods
	 * apply.
	 */
	public String buildNextRecordsURL(String nextRecordsUrl) {
		return SALESFORCE_BASE_URL + nextRecordsUrl;
	}

	public String buildRecordByIdURL(String recordId, String type) {
		recordId = addLeadingSlash(recordId);
		type = addLeadingSlash(type);

		String url = SALESFORCE_BASE_URL + SALESFORCE_SERVICE + SALESFORCE_DATA + API_VERSION + SOBJECTS + type
				+ recordId;
		return url;
	}

	/**
	 * "/" is added only when missing, so "Account" and "/Account" give the same segment; a null
	 * name throws NullPointerException.
	 */
	private String addLeadingSlash(String name) {
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		return name;
	}

}
