package com.talrazo.framework.cassandra;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One table: its columns ("name" and CQL "type") in column order, its partition (row) keys, its
 * clustering (column) keys and whether its writes are backed up.
 */
public class CassandraSchema {

	private final List<JSONObject> columns = new ArrayList<JSONObject>();
	private final List<String> rowKeys = new ArrayList<String>();
	private final List<String> columnKeys = new ArrayList<String>();
	private final boolean backUpRequired;

	public CassandraSchema(boolean backUpRequired) {
		this.backUpRequired = backUpRequired;
	}

	public CassandraSchema addColumn(String name, String type) {
		columns.add(new JSONObject().put("name", name).put("type", type));
		return this;
	}

	public CassandraSchema addRowKey(String name) {
		rowKeys.add(name);
		return this;
	}

	public CassandraSchema addColumnKey(String name) {
		columnKeys.add(name);
		return this;
	}

	public List<JSONObject> getColumns() {
		return columns;
	}

	public List<String> getRowKeys() {
		return rowKeys;
	}

	public List<String> getColumnKeys() {
		return columnKeys;
	}

	public boolean isBackUpRequired() {
		return backUpRequired;
	}
}
