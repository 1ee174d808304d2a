/*
 * Collects queries in the order added through a chainable add, and getBatchStatements hands back
 * its own list rather than a copy, so callers see later additions.
 */
package com.talrazo.cassandra.query;

import java.util.ArrayList;
import java.util.List;

public class PreparedBatch {

	private final List<CQuery> batchStatements = new ArrayList<CQuery>();

	public PreparedBatch add(CQuery statement) {
		batchStatements.add(statement);
		return this;
	}

	public List<CQuery> getBatchStatements() {
		return batchStatements;
	}
}
