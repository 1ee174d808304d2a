/*
 * Rebuilds table metadata from a CREATE TABLE string and opens each Data.db file found under the
 * directory with an offline reader, so the tests check what reached disk rather than what was
 * passed in. The logger helper attaches a capturing handler only around one backup run. Both
 * helpers are package-private and serve the recovery module's tests.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.util.LoggerUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.cql3.statements.schema.CreateTableStatement;
import org.apache.cassandra.db.rows.UnfilteredRowIterator;
import org.apache.cassandra.dht.Murmur3Partitioner;
import org.apache.cassandra.io.sstable.Descriptor;
import org.apache.cassandra.io.sstable.ISSTableScanner;
import org.apache.cassandra.io.sstable.format.SSTableReader;
import org.apache.cassandra.io.util.File;
import org.apache.cassandra.schema.TableMetadata;
import org.apache.cassandra.schema.TableMetadataRef;

/**
 * Test helper: reads back, with Cassandra's own reader, every SSTable written under a directory,
 * and collects what the recovery module logs.
 */
class ReadBack {

	/**
	 * One line per row, "key row" as Cassandra prints them (cells with timestamps and TTLs), for
	 * the table that createTable describes.
	 */
	static List<String> rows(Path dir, String createTable) throws IOException {
		// Sets up Cassandra's configuration in client mode before any SSTable is opened.
		DatabaseDescriptor.clientInitialization();
		// Parsed in keyspace ks with Murmur3, so the statement must name the same table and
		// columns that the writer used.
		TableMetadata metadata = CreateTableStatement.parse(createTable, "ks").partitioner(Murmur3Partitioner.instance).build();
		List<String> rows = new ArrayList<String>();
		try (Stream<Path> files = Files.walk(dir)) {
			// Only Data.db components are opened, and sorting the paths keeps the row order the
			// same between runs.
			for (Path data : (Iterable<Path>) files.filter(file -> file.toString().endsWith("-Data.db")).sorted()::iterator) {
				Descriptor descriptor = Descriptor.fromFile(new File(data.toString()));
				SSTableReader reader = SSTableReader.openNoValidation(null, descriptor, TableMetadataRef.forOfflineTools(metadata));
				try (ISSTableScanner scanner = reader.getScanner()) {
					while (scanner.hasNext()) {
						UnfilteredRowIterator partition = scanner.next();
						// The key is printed through the partition key type, so a composite key
						// shows its parts joined, as 1:2 in the event test.
						String key = metadata.partitionKeyType.getString(partition.partitionKey().getKey());
						while (partition.hasNext()) {
							rows.add(key + " " + partition.next().toString(metadata, true));
						}
					}
				}
			}
		}
		return rows;
	}

	/** The messages that LoggerUtil.cassandraLogger takes while the backup runs. */
	static List<String> logged(Backup backup) throws Exception {
		List<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getLevel() + " " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		LoggerUtil.cassandraLogger.addHandler(handler);
		try {
			backup.run();
		} finally {
			// Removing the handler in finally keeps later tests from collecting messages, even
			// when the backup throws.
			LoggerUtil.cassandraLogger.removeHandler(handler);
		}
		return messages;
	}

	interface Backup {
		void run() throws Exception;
	}
}
