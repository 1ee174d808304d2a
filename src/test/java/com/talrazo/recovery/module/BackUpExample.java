/*
 * Runs five writes in turn, each through a fresh backup object: an insert with an extra, a delete,
 * an update, a two-row batch, and an attribute-only update with a TTL. The flag and directory must
 * be set and the schema registered before the first backup, since the tests show that nothing is
 * written while the flag is off and that an unregistered table fails. The listing is sorted so
 * that the printed order does not depend on the file system.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.query.UpdateQuery;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.Arrays;

/**
 * Does the back end's part: sets the backup directory and flag, registers a table and hands each
 * kind of write to the recovery module, then prints the directories written.
 * Usage: BackUpExample BACKUP_DIR
 */
public class BackUpExample {

	public static void main(String[] args) throws Exception {
		// args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException before
		// anything is written.
		CassandraConstants.backUpDir = args[0];
		CassandraConstants.isBackUpRequired = true;
		// The column names and types must match the statements below; id is the only partition
		// key.
		CassandraSchemaHolder.register("shop", "users", new CassandraSchema(true).addColumn("id", "bigint").addColumn("name", "text").addColumn("extras", "map<text,text>").addRowKey("id"));

		PreparedQuery insert = new PreparedQuery("shop", "users", "INSERT INTO shop.users(id,name,extras) VALUES (?,?,?)");
		insert.getQueryAttributes().addValue("id", 1L).addValue("name", "ann").addQueryExtra("source", "example");
		new PreparedQueryBackUp().backUpQuery(insert);

		PreparedQuery delete = new PreparedQuery("shop", "users", "DELETE FROM shop.users WHERE id=?");
		delete.getQueryAttributes().addValue("id", 2L);
		new PreparedQueryBackUp().backUpQuery(delete);

		PreparedQuery update = new PreparedQuery("shop", "users", "UPDATE shop.users SET name=? WHERE id=?");
		// For an UPDATE, the SET value goes in the update map and the WHERE value goes in values.
		update.getQueryAttributes().addValue("id", 3L).addUpdateQueryValue("name", "bea");
		new PreparedQueryBackUp().backUpQuery(update);

		PreparedQuery batched = new PreparedQuery("shop", "users", "INSERT INTO shop.users(id,name) VALUES (?,?)");
		batched.addBatchQueryAttributes(new QueryAttributes().addValue("id", 4L).addValue("name", "cy"));
		batched.addBatchQueryAttributes(new QueryAttributes().addValue("id", 5L).addValue("name", "di"));
		new PreparedBatchBackUp().backupBatch(new PreparedBatch().add(batched));

		UpdateQuery updateQuery = new UpdateQuery("shop", "users");
		updateQuery.getQueryAttributes().addValue("id", 6L).addUpdateQueryValue("name", "ed").setQueryTTL(3600);
		new UpdateBackUp().backUpUpdates(updateQuery);

		String[] written = new File(args[0]).list();
		Arrays.sort(written);
		for (String directory : written) {
			System.out.println(new File(args[0], directory).getPath());
		}
	}
}
