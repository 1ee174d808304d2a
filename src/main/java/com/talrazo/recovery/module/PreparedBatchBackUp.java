/*
 * Backs up each statement of a prepared batch as a Cassandra SSTable on local disk. For every
 * statement it rebuilds a CREATE TABLE statement from the stored schema of its keyspace and table,
 * then passes each set of bound values to runForBackup. runForBackup writes one row into a fresh
 * directory under the backup root, using a writer from RecoveryUtil. Inserts and updates reuse the
 * statement text, while a delete is rewritten as an insert of every column. Statements starting
 * with any other word write nothing.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.RandomGenerator;
import com.talrazo.cassandra.util.UUIDGenereation;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.json.JSONObject;

import site24x7.shaded.com.google.common.base.Joiner;

class PreparedBatchBackUp {

	void backupBatch(PreparedBatch batch) throws Exception {

		// Only an explicit TRUE enables backups; a null flag is treated the same as false.
		if ((CassandraConstants.isBackUpRequired == null) || ((CassandraConstants.isBackUpRequired != null) && !CassandraConstants.isBackUpRequired)) {
			return;
		}

		Iterator<JSONObject> columnObjects;

		for (CQuery prepQuery : batch.getBatchStatements()) {

			// The cast assumes every statement in the batch is a PreparedQuery; any other CQuery
			// type throws ClassCastException here.
			PreparedQuery pQuery = (PreparedQuery) prepQuery;
			CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(pQuery.getKeyspaceName(), pQuery.getTableName());

			columnObjects = schemaObject.getColumns().iterator();
			Joiner columnsJoin = Joiner.on(" ");
			Joiner tableColumns = Joiner.on(",");

			List<String> columns = new ArrayList<String>();
			List<String> deleteCols = new ArrayList<String>();
			List<Object> deleteVals = new ArrayList<Object>();

			// Each schema column adds "name type" to the table definition, its bare name to the
			// delete column list and one "?" marker. All three lists therefore stay aligned in
			// schema column order.
			while (columnObjects.hasNext()) {
				JSONObject obj = columnObjects.next();
				columns.add(columnsJoin.join(obj.getString("name"), obj.get("type")));
				deleteCols.add(obj.getString("name"));
				deleteVals.add("?");

			}

			String col = null;
			// When there are no column keys, col stays null and skipNulls drops it. With row key
			// id only, the clause is "PRIMARY KEY(id)"; with row keys a,b and column key c, it is
			// "PRIMARY KEY((a,b),c)".
			if (schemaObject.getColumnKeys().size() > 0) {
				col = Joiner.on(",").join(schemaObject.getColumnKeys().toArray());
			}

			String row = Joiner.on(",").join(schemaObject.getRowKeys().toArray());

			// Several row keys are wrapped in parentheses so they form one composite key group.
			if (schemaObject.getRowKeys().size() > 1) {
				row = Joiner.on("").join("(", row, ")");
			}

			Joiner keyJoiner = Joiner.on(",").skipNulls();

			String primaryKeyPortion = "PRIMARY KEY(" + keyJoiner.join(row, col) + ")";
			String columnsPart = tableColumns.join(columns.toArray());
			String createTablePortion = Joiner.on(",").join(columnsPart, primaryKeyPortion);
			String tableSpace = Joiner.on(".").join(pQuery.getKeyspaceName(), pQuery.getTableName());

			// For example: "CREATE TABLE ks.t(id bigint,name text,PRIMARY KEY(id))".
			String schema = "CREATE TABLE " + tableSpace + "(" + createTablePortion + ")";

			String preparedStatement = pQuery.getQuery();
			
			// Every attribute set of the batch statement gets its own row and its own directory.
			for(QueryAttributes queryAttr : pQuery.getBatchQueryAttributes()){
				runForBackup(preparedStatement, schema, queryAttr, deleteCols, pQuery, deleteVals, tableSpace, schemaObject);
			}
			
			QueryAttributes queryAttr = pQuery.getQueryAttributes();
			
			// The statement's single attribute set is written too, but only when it exists and
			// holds at least one value.
			if(queryAttr != null && queryAttr.getValues().size() > 0){
				runForBackup(preparedStatement, schema, queryAttr, deleteCols, pQuery, deleteVals, tableSpace, schemaObject);
			}

		}

	}

	private void runForBackup(String preparedStatement, String schema, QueryAttributes queryAttr, List<String> deleteCols, PreparedQuery pQuery, List<Object> deleteVals, String tableSpace, CassandraSchema schemaObject) throws Exception {
		// The kind of write is chosen by the statement's leading word, compared in lower case.
		if (preparedStatement.toLowerCase().startsWith("insert")) {
			

			// The directory name joins the first group of a time UUID, System.nanoTime() and 16
			// random alphanumeric characters with "_", so each insert gets a new directory.
			String uniqueIdentifier = Joiner.on("_").join(UUIDGenereation.getTimeUUID().toString().split("-")[0], System.nanoTime(), RandomGenerator.generateRandomString(16, RandomGenerator.Mode.ALPHANUMERIC));
			
			// The layout is backUpDir/id/keyspace/table; mkdirs creates any missing levels before
			// the writer is pointed at the path.
			File insertFile = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + pQuery.getKeyspaceName() + File.separator + pQuery.getTableName());
			
			insertFile.mkdirs();
			
			CQLSSTableWriter writer = RecoveryUtil.getWriter(schema, preparedStatement, insertFile.getPath());


			List<Object> insertValues = queryAttr.getValues();
			// Query extras are bound as one extra value after all the regular values.
			if (queryAttr.getQueryExtras().size() > 0) {
				insertValues.add(queryAttr.getQueryExtras());
			}
			try {
				writer.addRow(insertValues);
			} finally {
				// Closing in finally releases the writer whether or not addRow throws.
				writer.close();
			}

		} else if (preparedStatement.toLowerCase().startsWith("delete")) {
			List<Object> deleteValues = new ArrayList<Object>();
			
			// Values are fetched by column name in deleteCols order, so they line up with the "?"
			// markers of the rewritten insert.
			for (String colName : deleteCols) {
				deleteValues.add(queryAttr.getValue(colName));

			}

			// A delete is backed up as an insert that expires almost immediately
			String deleteViaInsertQuery = "INSERT INTO " + tableSpace + "(" + Joiner.on(",").join(deleteCols.toArray()) + ") VALUES (" + Joiner.on(",").join(deleteVals.toArray()) + ") USING TTL 1";

			// Deletes and updates take a directory id that also carries their key values; see
			// getUniqueId.
			String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
			
			File deleteFile = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + pQuery.getKeyspaceName() + File.separator + pQuery.getTableName());
			
			deleteFile.mkdirs();
			
			CQLSSTableWriter writer = RecoveryUtil.getWriter(schema, deleteViaInsertQuery, deleteFile.getPath());

			try {
				writer.addRow(deleteValues);
			} finally {
				writer.close();
			}
		} else if (preparedStatement.toLowerCase().startsWith("update")) {
			
			
			String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
			
			File updateDirPath = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + pQuery.getKeyspaceName() + File.separator + pQuery.getTableName());
			updateDirPath.mkdirs();
			CQLSSTableWriter writer = RecoveryUtil.getWriter(schema, preparedStatement, updateDirPath.getPath());

			// SET values come first and WHERE values after, matching the order of markers in the
			// UPDATE text.
			List<Object> updateValues = queryAttr.getUpdateQueryValues();
			updateValues.addAll(queryAttr.getValues());
			if (queryAttr.getQueryExtras().size() > 0) {
				updateValues.add(queryAttr.getQueryExtras());
			}
			try {
				writer.addRow(updateValues.toArray());
			} finally {
				writer.close();
			}
		}
	}

}
