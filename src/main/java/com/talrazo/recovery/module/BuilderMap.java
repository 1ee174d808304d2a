package com.talrazo.recovery.module;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;

/**
 * SSTable writer builders by name, held by RecoveryUtil.
 */
class BuilderMap extends ConcurrentHashMap<String, CQLSSTableWriter.Builder> {

	private static final long serialVersionUID = 1L;
}
