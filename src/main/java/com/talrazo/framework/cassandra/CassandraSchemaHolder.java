package com.talrazo.framework.cassandra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import site24x7.shaded.com.google.common.base.Joiner;

/**
 * The registry of table schemas, by keyspace and table name.
 */
public class CassandraSchemaHolder {

	private static final Map<String, CassandraSchema> schemas = new ConcurrentHashMap<String, CassandraSchema>();

	public static void register(String keyspaceName, String tableName, CassandraSchema schema) {
		schemas.put(Joiner.on(".").join(keyspaceName, tableName), schema);
	}

	// Null when no schema is registered for the table.
	public static CassandraSchema getSchemaObject(String keyspaceName, String tableName) {
		return schemas.get(Joiner.on(".").join(keyspaceName, tableName));
	}
}
