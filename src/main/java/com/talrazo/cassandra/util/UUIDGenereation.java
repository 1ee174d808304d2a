package com.talrazo.cassandra.util;

import java.util.UUID;

import org.apache.cassandra.utils.TimeUUID;

public class UUIDGenereation {

	// A new time-based (version 1) UUID from Cassandra's own generator.
	public static UUID getTimeUUID() {
		return TimeUUID.Generator.nextTimeAsUUID();
	}
}
