/*
 * Checks single-statement backups against two registered tables: a one-key person table with map
 * and list columns, and an event table with a composite partition key and a clustering key. Each
 * test writes into a fresh temporary directory. It then reads every SSTable back with a CREATE
 * TABLE statement for the same table and matches the printed rows. Failures are checked through
 * the logger rather than through exceptions.
 */
package com.talrazo.recovery.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreparedQueryBackUpTest {

	/**
	 * Must list the same columns as the person schema registered below, since ReadBack decodes the
	 * SSTables with this statement and not with the registered schema.
	 */
	static final String PERSON = "CREATE TABLE ks.person(id bigint,name text,ex map<text,text>,items list<text>,PRIMARY KEY(id))";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Path dir;

	@BeforeClass
	public static void registerTables() {
		CassandraSchemaHolder.register("ks", "person", new CassandraSchema(true).addColumn("id", "bigint").addColumn("name", "text").addColumn("ex", "map<text,text>").addColumn("items", "list<text>").addRowKey("id"));
		// Row keys a and b form the composite partition key and c is the clustering key, matching
		// the PRIMARY KEY((a,b),c) used when reading back.
		CassandraSchemaHolder.register("ks", "event", new CassandraSchema(true).addColumn("a", "bigint").addColumn("b", "bigint").addColumn("c", "uuid").addColumn("v", "text").addRowKey("a").addRowKey("b").addColumnKey("c"));
	}

	@Before
	public void setBackUpDir() {
		dir = folder.getRoot().toPath();
		CassandraConstants.backUpDir = dir.toString();
	}

	/**
	 * Takes names and values in pairs, so an odd count throws on the missing value; every call
	 * also adds the extra k=v, which the insert test expects in the map column.
	 */
	List<String> backUp(String table, String cql, Object... namesAndValues) throws Exception {
		PreparedQuery query = new PreparedQuery("ks", table, cql);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			query.getQueryAttributes().addValue((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		query.getQueryAttributes().addQueryExtra("k", "v");
		new PreparedQueryBackUp().backUpQuery(query);
		// Always reads with the person statement, so only person-table backups can be read back
		// through this helper.
		return ReadBack.rows(dir, PERSON);
	}

	@Test
	public void insertBindsValuesThenExtras() throws Exception {
		List<String> rows = backUp("person", "INSERT INTO ks.person(id,name,ex) VALUES (?,?,?)", "id", 42L, "name", "bob");
		assertEquals(1, rows.size());
		// id and name fill the first two markers and the extras land in the map column ex, the
		// third marker.
		assertTrue(rows.get(0), rows.get(0).matches("42 .*\\[name=bob ts=\\d+\\].*\\[ex\\[k\\]=v ts=\\d+\\].*"));
	}

	@Test
	public void deleteIsWrittenAsInsertThatExpiresAfterOneSecond() throws Exception {
		List<String> rows = backUp("person", "DELETE FROM ks.person WHERE id=?", "id", 7L);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("7 Row\\[info=\\[ts=\\d+ ttl=1, .*"));
	}

	@Test
	public void updateBindsSetValuesThenWhereValues() throws Exception {
		PreparedQuery query = new PreparedQuery("ks", "person", "UPDATE ks.person SET name=? WHERE id=?");
		query.getQueryAttributes().addValue("id", 9L).addUpdateQueryValue("name", "eve");
		new PreparedQueryBackUp().backUpQuery(query);
		List<String> rows = ReadBack.rows(dir, PERSON);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("9 .*\\[name=eve ts=\\d+\\].*"));
		// The directory name ends with the row key 9 after a double underscore, as getUniqueId
		// builds it.
		assertTrue(folder.getRoot().list()[0].endsWith("__9"));
	}

	@Test
	public void compositePartitionKeyAndClusteringKey() throws Exception {
		UUID c = UUID.fromString("abcd1234-0000-1000-8000-000000000001");
		PreparedQuery query = new PreparedQuery("ks", "event", "INSERT INTO ks.event(a,b,c,v) VALUES (?,?,?,?)");
		query.getQueryAttributes().addValue("a", 1L).addValue("b", 2L).addValue("c", c).addValue("v", "x");
		new PreparedQueryBackUp().backUpQuery(query);
		List<String> rows = ReadBack.rows(dir, "CREATE TABLE ks.event(a bigint,b bigint,c uuid,v text,PRIMARY KEY((a,b),c))");
		assertEquals(1, rows.size());
		// The composite key prints as 1:2, and the clustering value c appears before the cells.
		assertTrue(rows.get(0), rows.get(0).matches("1:2 .*: c=" + c + " \\| .*\\[v=x ts=\\d+\\].*"));
	}

	@Test
	public void failureIsLoggedAndNotThrown() throws Exception {
		// The unregistered table has no schema, so this backup fails with a NullPointerException
		// that is logged rather than thrown.
		List<String> logged = ReadBack.logged(() -> backUp("unregistered", "INSERT INTO ks.unregistered(id) VALUES (?)", "id", 1L));
		// Removing list items needs the stored list, which an offline writer cannot read: no row
		// is written and closing the writer fails.
		PreparedQuery query = new PreparedQuery("ks", "person", "UPDATE ks.person SET items=items-? WHERE id=?");
		query.getQueryAttributes().addValue("id", 2L).addUpdateQueryValue("items", List.of("i"));
		logged.addAll(ReadBack.logged(() -> new PreparedQueryBackUp().backUpQuery(query)));
		// One SEVERE message for each failing backup, in the order the backups ran.
		assertEquals(2, logged.size());
		assertTrue(logged.get(0), logged.get(0).startsWith("SEVERE Exception in recovery module : PreparedQueryBackUp java.lang.NullPointerException"));
		assertTrue(logged.get(1), logged.get(1).startsWith("SEVERE Exception in recovery module : PreparedQueryBackUp java.lang.RuntimeException"));
		assertTrue(ReadBack.rows(dir, PERSON).isEmpty());
	}
}
