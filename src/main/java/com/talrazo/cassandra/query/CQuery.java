package com.talrazo.cassandra.query;

/**
 * A query that a batch can hold.
 */
public interface CQuery {
}
