/*
 * Helpers shared by the backup classes: one opens an SSTable writer for a table definition, a
 * statement and a directory. The other builds the directory name that keeps delete and update
 * backups apart and records their key values in it.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.RandomGenerator;
import com.talrazo.framework.cassandra.CassandraSchema;

import java.util.UUID;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;

import site24x7.shaded.com.google.common.base.Joiner;

public class RecoveryUtil {

	static BuilderMap builderMap = new BuilderMap();
    static Boolean backUpConfigured = false;

	/**
	 * The CREATE TABLE text defines the table layout, and the statement text determines how the
	 * values given to addRow are bound.
	 */
	public static CQLSSTableWriter getWriter(String schemaQuery, String preparedBase, String dir) {
		return CQLSSTableWriter.builder().forTable(schemaQuery).inDirectory(dir).using(preparedBase).build();
	}

	/**
	 * Returns nanoTime, 16 random characters and a key suffix, joined by "_". For example, with
	 * row key id=42L and a UUID column key starting "1b4e28ba", the suffix is "_42_1b4e28ba",
	 * giving "<nano>_<random>__42_1b4e28ba".
	 */
	public static String getUniqueId(QueryAttributes attributes, CassandraSchema schemaObject) throws Exception {

	
		String idFromClause = "";
		
		for (String rowKey : schemaObject.getRowKeys()) {
			
			Object value = attributes.getValue(rowKey);
			
			// A key missing from the WHERE values is looked up in the SET values.
			if(value == null){
				value = attributes.getUpdateQueryValue(rowKey);
			}
			
			if (value != null) {
				// Only Long and UUID values add to the suffix, a UUID by its first group; other
				// types add nothing, and with no match the id ends in "_".
				if (value instanceof Long) {
					idFromClause = Joiner.on("_").join(idFromClause, String.valueOf(value));
				}else if(value instanceof UUID){
					idFromClause = Joiner.on("_").join(idFromClause, String.valueOf(value).split("-")[0]);
				}
			}
		}

		for (String columnKey : schemaObject.getColumnKeys()) {
			
			Object value = attributes.getValue(columnKey);
			if(value == null){
				value = attributes.getUpdateQueryValue(columnKey);
			}
			
			if (value != null) {
				if (value instanceof Long) {
					idFromClause = Joiner.on("_").join(idFromClause, String.valueOf(value));
				}else if(value instanceof UUID){
					idFromClause = Joiner.on("_").join(idFromClause, String.valueOf(value).split("-")[0]);
				}
			}

		}
		
		return Joiner.on("_").join(System.nanoTime(), RandomGenerator.generateRandomString(16, RandomGenerator.Mode.ALPHANUMERIC),idFromClause);
	}
}
