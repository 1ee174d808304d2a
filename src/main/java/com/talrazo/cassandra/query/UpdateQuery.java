package com.talrazo.cassandra.query;

/**
 * An update given by its attributes: WHERE values, SET values and, for collection columns, the
 * operation and list order.
 */
public class UpdateQuery {

	public enum OperationType {
		ADD, REMOVE
	}

	public enum ListConstants {
		APPEND, PREPEND
	}

	private final String keyspaceName;
	private final String tableName;
	private final QueryAttributes queryAttributes = new QueryAttributes();

	public UpdateQuery(String keyspaceName, String tableName) {
		this.keyspaceName = keyspaceName;
		this.tableName = tableName;
	}

	public String getKeyspaceName() {
		return keyspaceName;
	}

	public String getTableName() {
		return tableName;
	}

	public QueryAttributes getQueryAttributes() {
		return queryAttributes;
	}
}
