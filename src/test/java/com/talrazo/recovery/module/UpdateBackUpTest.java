/*
 * Checks UpdateBackUp, which builds a write from attributes alone, against two tables: a profile
 * table with scalar, set, list and map columns, and an unbacked table whose schema turns backups
 * off. Every test writes into a fresh temporary directory with the flag on, unless the test
 * changes it, and reads the rows back with the profile statement. The tests cover several columns
 * in one update, a TTL, each collection operation, the off switches and logged failures.
 */
package com.talrazo.recovery.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.query.UpdateQuery;
import com.talrazo.cassandra.query.UpdateQuery.ListConstants;
import com.talrazo.cassandra.query.UpdateQuery.OperationType;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateBackUpTest {

	/**
	 * The columns must match the profile schema registered below, since rows are decoded with this
	 * statement.
	 */
	static final String PROFILE = "CREATE TABLE ks.profile(id bigint,name text,age int,tags set<text>,items list<text>,attrs map<text,text>,PRIMARY KEY(id))";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Path dir;

	@BeforeClass
	public static void registerTables() {
		CassandraSchemaHolder.register("ks", "profile", new CassandraSchema(true).addColumn("id", "bigint").addColumn("name", "text").addColumn("age", "int").addColumn("tags", "set<text>").addColumn("items", "list<text>").addColumn("attrs", "map<text,text>").addRowKey("id"));
		// Its backup flag is false, which shows that a table's own setting stops a backup even
		// while the global flag is on.
		CassandraSchemaHolder.register("ks", "unbacked", new CassandraSchema(false).addColumn("id", "bigint").addColumn("name", "text").addRowKey("id"));
	}

	@Before
	public void setBackUp() {
		dir = folder.getRoot().toPath();
		CassandraConstants.backUpDir = dir.toString();
		CassandraConstants.isBackUpRequired = true;
	}

	/** Backs up an update of row id of the table, filled by set, and reads the table back. */
	List<String> backUp(String table, long id, Consumer<QueryAttributes> set) throws Exception {
		UpdateQuery query = new UpdateQuery("ks", table);
		// The row key goes in first, so each consumer only adds SET values and options.
		set.accept(query.getQueryAttributes().addValue("id", id));
		new UpdateBackUp().backUpUpdates(query);
		return ReadBack.rows(dir, PROFILE);
	}

	@Test
	public void updateOfSeveralColumns() throws Exception {
		List<String> rows = backUp("profile", 1L, a -> a.addUpdateQueryValue("name", "ann").addUpdateQueryValue("age", 30));
		assertEquals(1, rows.size());
		// Cells print in column-name order, age before name, and EMPTY stands for the absent
		// clustering key.
		assertTrue(rows.get(0), rows.get(0).matches("1 .*: EMPTY \\| \\[age=30 ts=\\d+\\], \\[name=ann ts=\\d+\\]"));
	}

	@Test
	public void ttlIsBoundBeforeSetValues() throws Exception {
		List<String> rows = backUp("profile", 2L, a -> a.addUpdateQueryValue("name", "bo").setQueryTTL(100));
		assertEquals(1, rows.size());
		// ttl=100 together with an ldt shows that the TTL reached the cell.
		assertTrue(rows.get(0), rows.get(0).matches("2 .*\\[name=bo ts=\\d+ ttl=100 ldt=\\d+\\]"));
	}

	@Test
	public void collectionDeltas() throws Exception {
		backUp("profile", 1L, a -> a.addUpdateQueryValue("tags", Set.of("t")).setOperationType(OperationType.ADD));
		backUp("profile", 2L, a -> a.addUpdateQueryValue("tags", Set.of("t")).setOperationType(OperationType.REMOVE));
		backUp("profile", 3L, a -> a.addUpdateQueryValue("items", List.of("i")).setOperationType(OperationType.ADD).setOrderType(ListConstants.APPEND));
		backUp("profile", 4L, a -> a.addUpdateQueryValue("items", List.of("i")).setOperationType(OperationType.ADD).setOrderType(ListConstants.PREPEND));
		List<String> rows = backUp("profile", 5L, a -> a.addUpdateQueryValue("attrs", Map.of("k", "v")));
		rows.sort(null);
		assertEquals(5, rows.size());
		// Adding to a set writes the element with an empty value; removing writes a tombstone for
		// it.
		assertTrue(rows.get(0), rows.get(0).matches("1 .*\\[tags\\[t\\]= ts=\\d+\\]"));
		assertTrue(rows.get(1), rows.get(1).matches("2 .*\\[tags\\[t\\]=<tombstone> ts=\\d+ ldt=\\d+\\]"));
		// A map value with no operation type is written as its entry k=v.
		assertTrue(rows.get(4), rows.get(4).matches("5 .*\\[attrs\\[k\\]=v ts=\\d+\\]"));
		// An append is keyed by a time UUID of now, a prepend by one before every append.
		long appended = UUID.fromString(rows.get(2).replaceAll(".*items\\[(.*)\\]=i .*", "$1")).timestamp();
		long prepended = UUID.fromString(rows.get(3).replaceAll(".*items\\[(.*)\\]=i .*", "$1")).timestamp();
		// Compares the timestamps embedded in the two UUIDs rather than the row text.
		assertTrue(prepended < appended);
	}

	@Test
	public void flagsSwitchBackUpOff() throws Exception {
		CassandraConstants.isBackUpRequired = null;
		backUp("profile", 1L, a -> a.addUpdateQueryValue("name", "a"));
		CassandraConstants.isBackUpRequired = false;
		backUp("profile", 2L, a -> a.addUpdateQueryValue("name", "a"));
		CassandraConstants.isBackUpRequired = true;
		backUp("unbacked", 3L, a -> a.addUpdateQueryValue("name", "a"));
		// Null, false and an unbacked table each leave the directory empty.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void failuresAreLoggedAndNotThrown() throws Exception {
		// No schema is registered for this table, which gives the logged NullPointerException.
		List<String> logged = ReadBack.logged(() -> backUp("unregistered", 1L, a -> a.addUpdateQueryValue("name", "a")));
		// Removing list items needs the stored list, which an offline writer cannot read: no row
		// is written and closing the writer fails.
		logged.addAll(ReadBack.logged(() -> backUp("profile", 2L, a -> a.addUpdateQueryValue("items", List.of("i")).setOperationType(OperationType.REMOVE))));
		assertEquals(2, logged.size());
		assertTrue(logged.get(0), logged.get(0).startsWith("SEVERE Exception in recovery module : UpdateBackUp java.lang.NullPointerException"));
		// The class name in each message tells which backup logged it.
		assertTrue(logged.get(1), logged.get(1).startsWith("SEVERE Exception in recovery module : UpdateBackUp java.lang.RuntimeException"));
	}
}
