/*
 * Before each test, builds one batch of three statements against a registered single-key table.
 * The tests check that a backup writes a row for the insert's own attributes and for each batched
 * set, a short-lived row for the delete, and the update's batched row. When the flag is null or
 * false, the backup writes nothing. Rows are read back with ReadBack and sorted, so their order
 * follows the id keys 1 to 5.
 */
package com.talrazo.recovery.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreparedBatchBackUpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Path dir;

	PreparedBatch batch = new PreparedBatch();

	@Before
	public void fillBatch() {
		dir = folder.getRoot().toPath();
		CassandraConstants.backUpDir = dir.toString();
		// Registration goes into a static map that outlives each test; registering again for each
		// test replaces the same entry.
		CassandraSchemaHolder.register("ks", "item", new CassandraSchema(true).addColumn("id", "bigint").addColumn("name", "text").addRowKey("id"));
		PreparedQuery insert = new PreparedQuery("ks", "item", "INSERT INTO ks.item(id,name) VALUES (?,?)");
		insert.addBatchQueryAttributes(new QueryAttributes().addValue("id", 1L).addValue("name", "one"));
		insert.addBatchQueryAttributes(new QueryAttributes().addValue("id", 2L).addValue("name", "two"));
		// The insert carries two batched sets and its own set, which gives rows 1, 2 and 3.
		insert.getQueryAttributes().addValue("id", 3L).addValue("name", "three");
		PreparedQuery delete = new PreparedQuery("ks", "item", "DELETE FROM ks.item WHERE id=?");
		delete.getQueryAttributes().addValue("id", 4L);
		// Its own attributes hold no values, so only the batched set is written.
		PreparedQuery update = new PreparedQuery("ks", "item", "UPDATE ks.item SET name=? WHERE id=?");
		update.addBatchQueryAttributes(new QueryAttributes().addValue("id", 5L).addUpdateQueryValue("name", "five"));
		batch.add(insert).add(delete).add(update);
	}

	@Test
	public void everyStatementAndAttributeSetIsWritten() throws Exception {
		CassandraConstants.isBackUpRequired = true;
		new PreparedBatchBackUp().backupBatch(batch);
		List<String> rows = ReadBack.rows(dir, "CREATE TABLE ks.item(id bigint,name text,PRIMARY KEY(id))");
		// Sorting on the leading key text lines the rows up as 1 to 5, whatever order the SSTables
		// were read in.
		rows.sort(null);
		assertEquals(5, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("1 .*\\[name=one ts=\\d+\\]"));
		assertTrue(rows.get(1), rows.get(1).matches("2 .*\\[name=two ts=\\d+\\]"));
		assertTrue(rows.get(2), rows.get(2).matches("3 .*\\[name=three ts=\\d+\\]"));
		// ttl=1 is how the delete shows up: a row that expires one second after it is written.
		assertTrue(rows.get(3), rows.get(3).matches("4 Row\\[info=\\[ts=\\d+ ttl=1, .*"));
		assertTrue(rows.get(4), rows.get(4).matches("5 .*\\[name=five ts=\\d+\\]"));
	}

	@Test
	public void nothingIsWrittenUnlessTheFlagIsTrue() throws Exception {
		CassandraConstants.isBackUpRequired = null;
		new PreparedBatchBackUp().backupBatch(batch);
		CassandraConstants.isBackUpRequired = false;
		new PreparedBatchBackUp().backupBatch(batch);
		// Two runs, one with null and one with false, both leave the temporary folder empty.
		assertEquals(0, folder.getRoot().list().length);
	}
}
