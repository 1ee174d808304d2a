/*
 * Holds a statement's keyspace, table and text together with one attribute set created with the
 * query and a list of further sets appended through addBatchQueryAttributes. Both getters return
 * the held objects themselves, so values are filled in by calling the returned set's adders. The
 * tests fill the query's own set, the batched sets or both before handing the query to a backup.
 */
package com.talrazo.cassandra.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A CQL statement with "?" markers, its own attribute set and one attribute set per batched row.
 */
public class PreparedQuery implements CQuery {

	private final String keyspaceName;
	private final String tableName;
	private final String query;
	private final QueryAttributes queryAttributes = new QueryAttributes();
	private final List<QueryAttributes> batchQueryAttributes = new ArrayList<QueryAttributes>();

	public PreparedQuery(String keyspaceName, String tableName, String query) {
		this.keyspaceName = keyspaceName;
		this.tableName = tableName;
		this.query = query;
	}

	public String getKeyspaceName() {
		return keyspaceName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getQuery() {
		return query;
	}

	public QueryAttributes getQueryAttributes() {
		return queryAttributes;
	}

	public List<QueryAttributes> getBatchQueryAttributes() {
		return batchQueryAttributes;
	}

	public PreparedQuery addBatchQueryAttributes(QueryAttributes attributes) {
		batchQueryAttributes.add(attributes);
		return this;
	}
}
