/*
 * Tests two RecoveryUtil helpers directly. One checks that getWriter gives a writer whose rows can
 * be read back from the directory it was given. The other checks how getUniqueId builds a
 * directory name from key values.
 */
package com.talrazo.recovery.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.framework.cassandra.CassandraSchema;

import java.util.List;
import java.util.UUID;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecoveryUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void getWriterWritesTheStatementsRows() throws Exception {
		String schema = "CREATE TABLE ks.note(id bigint,body text,PRIMARY KEY(id))";
		// The path ends in keyspace and table folders that hold the writer's output; ReadBack
		// walks down to them from the root.
		CQLSSTableWriter writer = RecoveryUtil.getWriter(schema, "INSERT INTO ks.note(id,body) VALUES (?,?)", folder.newFolder("u", "ks", "note").getPath());
		writer.addRow(11L, "hi");
		writer.close();
		List<String> rows = ReadBack.rows(folder.getRoot().toPath(), schema);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("11 .*\\[body=hi ts=\\d+\\]"));
	}

	@Test
	public void getUniqueIdAddsLongAndUuidKeyValues() throws Exception {
		CassandraSchema schema = new CassandraSchema(true).addRowKey("id").addRowKey("kind").addRowKey("owner").addColumnKey("at");
		// A WHERE value comes before a SET value of the same name; a String key adds nothing.
		QueryAttributes attributes = new QueryAttributes().addValue("id", 42L).addUpdateQueryValue("id", 7L).addValue("kind", "k").addUpdateQueryValue("owner", 5L);
		attributes.addValue("at", UUID.fromString("abcd1234-0000-1000-8000-000000000001"));
		String id = RecoveryUtil.getUniqueId(attributes, schema);
		// Expected: digits, an underscore and sixteen alphanumerics, then, after a double
		// underscore, the long keys 42 and 5 and the UUID's first group, abcd1234, joined by
		// underscores.
		assertTrue(id, id.matches("\\d+_[A-Za-z0-9]{16}__42_5_abcd1234"));
	}
}
