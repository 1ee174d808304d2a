package com.talrazo.cassandra.util;

/**
 * Settings that the back end sets for the recovery module.
 */
public class CassandraConstants {

	// Backups run only while this is true; null counts as off.
	public static Boolean isBackUpRequired;

	// Each backup writes its SSTable into a directory of its own under this one.
	public static String backUpDir;
}
