/*
 * Backs up one prepared insert, delete or update as a single-row Cassandra SSTable. It follows the
 * same steps as the batch version: it builds a CREATE TABLE statement from the stored schema,
 * picks the write by the statement's leading word, and writes the row into a fresh directory under
 * the backup root. One writer variable spans the try block, so the finally block can close
 * whichever writer was opened. Any exception, including a failed close, is logged at SEVERE
 * instead of reaching the caller.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.cassandra.util.RandomGenerator;
import com.talrazo.cassandra.util.UUIDGenereation;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.json.JSONObject;

import site24x7.shaded.com.google.common.base.Joiner;

class PreparedQueryBackUp {
	void backUpQuery(PreparedQuery query) throws Exception {

		// The writer is declared outside the try block so that finally can close it; it stays null
		// when no branch matches or setup fails.
		CQLSSTableWriter writer = null;

		try {	

			CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(query.getKeyspaceName(), query.getTableName());

			Iterator<JSONObject> columnObjects = schemaObject.getColumns().iterator();
			String preparedStatement = query.getQuery();
			
			Joiner columnsJoin = Joiner.on(" ");
			Joiner tableColumns = Joiner.on(",");

			List<String> columns = new ArrayList<String>();
			List<String> deleteCols = new ArrayList<String>();
			List<Object> deleteVals = new ArrayList<Object>();
			
			QueryAttributes queryAttr = query.getQueryAttributes();

			// Builds the column definitions, the column names and the "?" markers in schema order,
			// so the delete-as-insert statement binds values in the same order.
			while (columnObjects.hasNext()) {
				JSONObject obj = columnObjects.next();
				columns.add(columnsJoin.join(obj.getString("name"), obj.get("type")));
				deleteCols.add(obj.getString("name"));
				deleteVals.add("?");
			}

			// A null col is skipped by the joiner below, giving "PRIMARY KEY(id)" when there are
			// no column keys.
			String col = null;
			if (schemaObject.getColumnKeys().size() > 0) {
				col = Joiner.on(",").join(schemaObject.getColumnKeys().toArray());
			}

			String row = Joiner.on(",").join(schemaObject.getRowKeys().toArray());

			// With more than one row key, they are grouped, e.g. "PRIMARY KEY((a,b),c)".
			if (schemaObject.getRowKeys().size() > 1) {
				row = Joiner.on("").join("(", row, ")");
			}

			Joiner keyJoiner = Joiner.on(",").skipNulls();

			String primaryKeyPortion = "PRIMARY KEY(" + keyJoiner.join(row, col) + ")";
			String columnsPart = tableColumns.join(columns.toArray());
			String createTablePortion = Joiner.on(",").join(columnsPart, primaryKeyPortion);
			String tableSpace = Joiner.on(".").join(query.getKeyspaceName(), query.getTableName());
			String schema = "CREATE TABLE " + tableSpace + "(" + createTablePortion + ")";
			

			// Statements whose text starts with none of the three words open no writer and write
			// nothing.
			if (preparedStatement.toLowerCase().startsWith("insert")) {
				
				// A time-UUID prefix, nanoTime and 16 random alphanumeric characters are joined
				// with "_" so that two inserts do not share a directory.
				String uniqueIdentifier = Joiner.on("_").join(UUIDGenereation.getTimeUUID().toString().split("-")[0], System.nanoTime(), RandomGenerator.generateRandomString(16, RandomGenerator.Mode.ALPHANUMERIC));
				
				File insertFile = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + query.getKeyspaceName() + File.separator + query.getTableName()); 
				
				insertFile.mkdirs();
				
				writer = RecoveryUtil.getWriter(schema, preparedStatement, insertFile.getPath());

				
				List<Object> insertValues = query.getQueryAttributes().getValues();
				
				// Non-empty query extras are bound as the last value after the regular ones.
				if (query.getQueryAttributes().getQueryExtras().size() > 0) {
					insertValues.add(query.getQueryAttributes().getQueryExtras());
				}
				
				writer.addRow(insertValues);	

			} else if (preparedStatement.toLowerCase().startsWith("delete")) {
				
				List<Object> deleteValues = new ArrayList<Object>();
				
				// Looks up each schema column's value by name, in the order of the generated
				// column list.
				for (String colName : deleteCols) {
					deleteValues.add(queryAttr.getValue(colName));

				}

				// A delete is backed up as an insert that expires almost immediately
				String deleteViaInsertQuery = "INSERT INTO " + tableSpace + "(" + Joiner.on(",").join(deleteCols.toArray()) + ") VALUES (" + Joiner.on(",").join(deleteVals.toArray()) + ") USING TTL 1";

				// The directory id is built from the key values of the attributes.
				String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
				
				File deleteFile = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + query.getKeyspaceName() + File.separator + query.getTableName());
				
				deleteFile.mkdirs();
				
				writer = RecoveryUtil.getWriter(schema, deleteViaInsertQuery, deleteFile.getPath());
				

				writer.addRow(deleteValues);	

			} else if (preparedStatement.toLowerCase().startsWith("update")) {
				
				
				String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
				
				File updateDirPath = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + query.getKeyspaceName() + File.separator + query.getTableName());
				updateDirPath.mkdirs();
				writer = RecoveryUtil.getWriter(schema, preparedStatement, updateDirPath.getPath());

				// Update markers come first in the statement, so SET values are bound before the
				// WHERE values.
				List<Object> updateValues = queryAttr.getUpdateQueryValues();
				updateValues.addAll(queryAttr.getValues());
				if (query.getQueryAttributes().getQueryExtras().size() > 0) {
					updateValues.add(query.getQueryAttributes().getQueryExtras());
				}
				writer.addRow(updateValues.toArray());

			}

			} catch (Exception e) {
				// The exception is logged, not rethrown, so a failed backup does not interrupt the
				// caller.
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in recovery module : PreparedQueryBackUp " + LoggerUtil.getStackTrace(e));
		}

		finally {
			// Closing writes out the SSTable; it also runs after a failure, once the writer
			// exists, and a failed close is logged as well.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in recovery module : PreparedQueryBackUp " + LoggerUtil.getStackTrace(e));
				}
			}
		}

	}
}
