/*
 * Backs up an update query as a one-row Cassandra SSTable. Both a global flag and a per-table flag
 * must be set for it to run. It rebuilds the UPDATE text from the query attributes: WHERE from the
 * named values, and SET from the update values, choosing add, remove, prepend or plain assignment
 * by value type. A TTL marker is added when the TTL is positive. The matching values are then
 * bound and written under a directory named by RecoveryUtil.getUniqueId, with errors logged rather
 * than thrown.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.query.UpdateQuery;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.json.JSONObject;

import site24x7.shaded.com.google.common.base.Joiner;

class UpdateBackUp {

	void backUpUpdates(UpdateQuery query) throws Exception {

		CQLSSTableWriter writer = null;

		try {
			
			// Only an explicit TRUE flag continues; null counts as off.
			if ((CassandraConstants.isBackUpRequired == null) || ((CassandraConstants.isBackUpRequired != null) && !CassandraConstants.isBackUpRequired)) {
				return;
			}

			CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(query.getKeyspaceName(), query.getTableName());
			
			// Tables whose schema does not ask for backup are skipped silently.
			if(schemaObject.isBackUpRequired()){

				Iterator<JSONObject> columnObjects = schemaObject.getColumns().iterator();
				QueryAttributes attributes = query.getQueryAttributes();
				
				Joiner columnsJoin = Joiner.on(" ");
				Joiner tableColumns = Joiner.on(",");
	
				List<String> columns = new ArrayList<String>();
				String preparedValues = new String();
				String whereValues = new String();
	
				while (columnObjects.hasNext()) {
					JSONObject obj = columnObjects.next();
					columns.add(columnsJoin.join(obj.getString("name"), obj.get("type")));
				}
	
				List<String> whereClauses = new ArrayList<String>();
				// Every named value becomes an equality test, e.g. "id=? AND ts=?".
				for (String name : attributes.getNames()) {
					whereClauses.add(Joiner.on("=").join(name, "?"));
				}
				whereValues = Joiner.on(" AND ").join(whereClauses.toArray());
	
				List<String> assignments = new ArrayList<String>();
				// Map values always use name=name+?. Sets add or remove, and lists append, prepend
				// or remove. A Set or List whose operation type is neither ADD nor REMOVE adds no
				// assignment. Any other value is set directly with name=?.
				for (String name : attributes.getUpdateQueryNames()) {
	
					if (attributes.getUpdateQueryValue(name) instanceof Map) {
						assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
					} else if (attributes.getUpdateQueryValue(name) instanceof Set) {
						if (attributes.getOperationType().equals(UpdateQuery.OperationType.ADD)) {
							assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
						} else if (attributes.getOperationType().equals(UpdateQuery.OperationType.REMOVE)) {
							assignments.add(Joiner.on("=").join(name, Joiner.on("-").join(name, "?")));
						}
					} else if (attributes.getUpdateQueryValue(name) instanceof List) {
						if (attributes.getOperationType().equals(UpdateQuery.OperationType.ADD)) {
							if (attributes.getOrderType().equals(UpdateQuery.ListConstants.APPEND)) {
								assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
							} else if (attributes.getOrderType().equals(UpdateQuery.ListConstants.PREPEND)) {
								// Prepend puts the marker first, e.g. "tags=?+tags".
								assignments.add(Joiner.on("=").join(name, Joiner.on("+").join("?", name)));
							} else {
								// An order type other than APPEND or PREPEND is treated as an
								// append.
								assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
							}
						} else if (attributes.getOperationType().equals(UpdateQuery.OperationType.REMOVE)) {
							assignments.add(Joiner.on("=").join(name, Joiner.on("-").join(name, "?")));
						}
					} else {
						assignments.add(Joiner.on("=").join(name, "?"));
					}
	
				}
	
				// For example: "SET name=?,tags=tags+?".
				preparedValues = Joiner.on(" ").join("SET", Joiner.on(",").join(assignments.toArray()));
	
				String col = null;
				if (schemaObject.getColumnKeys().size() > 0) {
					col = Joiner.on(",").join(schemaObject.getColumnKeys().toArray());
				}
	
				String row = Joiner.on(",").join(schemaObject.getRowKeys().toArray());
	
				if (schemaObject.getRowKeys().size() > 1) {
					row = Joiner.on("").join("(", row, ")");
				}
	
				Joiner keyJoiner = Joiner.on(",").skipNulls();
	
				String primaryKeyPortion = "PRIMARY KEY(" + keyJoiner.join(row, col) + ")";
				String columnsPart = tableColumns.join(columns.toArray());
				String createTablePortion = Joiner.on(",").join(columnsPart, primaryKeyPortion);
				String tableSpace = Joiner.on(".").join(query.getKeyspaceName(), query.getTableName());
	
				String schema = "CREATE TABLE " + tableSpace + "(" + createTablePortion + ")";
				// For example: "UPDATE ks.t SET name=? WHERE id=?".
				String updateQuery = Joiner.on(" ").join("UPDATE", tableSpace, preparedValues, "WHERE", whereValues);
	
				// A positive TTL puts "USING TTL ?" before SET; the same condition below binds the
				// TTL value first, so the two checks must stay in step.
				if ((attributes != null) & (attributes.getQueryTTL() != null)) {
					if (attributes.getQueryTTL() > 0) {
						updateQuery = Joiner.on(" ").join("UPDATE", tableSpace, "USING TTL", "?", preparedValues, "WHERE", whereValues);
					}
				}
	
				// The id carries the key values taken from the WHERE or SET values.
				String uniqueIdentifier = RecoveryUtil.getUniqueId(attributes, schemaObject);
				
				File updateDirPath = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + query.getKeyspaceName() + File.separator + query.getTableName());
				
				updateDirPath.mkdirs();
				
				writer = RecoveryUtil.getWriter(schema, updateQuery, updateDirPath.getPath());
	
				// Bind order must match the text: the TTL first, then SET values, then WHERE
				// values.
				List<Object> updateValues = attributes.getUpdateQueryValues();
				updateValues.addAll(attributes.getValues());
				if (attributes.getQueryTTL() != null) {
					if (attributes.getQueryTTL() > 0) {
						// The TTL goes to index 0 because its marker comes before every SET
						// marker.
						updateValues.add(0, attributes.getQueryTTL());
					}
				}
				// addRow takes an array, so the values are bound by position to the markers.
				writer.addRow(updateValues.toArray());

			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, so the caller continues.
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in recovery module : UpdateBackUp " + LoggerUtil.getStackTrace(e));
		}finally{
			if(writer != null){
				try {
					writer.close();
				} catch (Exception e) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in recovery module : UpdateBackUp " + LoggerUtil.getStackTrace(e));
				}
			}
		}
	}
}
