/*
 * Gathers a row's values through chainable adders and setters that each return the same object, so
 * one set can be built in a single expression. Names and values come out as two lists taken from
 * the same map, so index i of getNames matches index i of getValues, and the same holds for the
 * update lists. The operation type, order type and TTL stay null until set.
 */
package com.talrazo.cassandra.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of one query row: WHERE (bound) values and SET values by name, each in the order
 * given, and the extras bound as one more value. The lists returned are new ones, so a caller
 * may add to them.
 */
public class QueryAttributes {

	/**
	 * Putting a name a second time replaces its value but keeps its first position, as
	 * LinkedHashMap does on re-insertion, so the binding order does not change.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> updateQueryValues = new LinkedHashMap<String, Object>();
	private final Map<String, String> queryExtras = new LinkedHashMap<String, String>();
	private UpdateQuery.OperationType operationType;
	private UpdateQuery.ListConstants orderType;
	private Integer queryTTL;

	public QueryAttributes addValue(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public QueryAttributes addUpdateQueryValue(String name, Object value) {
		updateQueryValues.put(name, value);
		return this;
	}

	public QueryAttributes addQueryExtra(String key, String value) {
		queryExtras.put(key, value);
		return this;
	}

	public QueryAttributes setOperationType(UpdateQuery.OperationType operationType) {
		this.operationType = operationType;
		return this;
	}

	public QueryAttributes setOrderType(UpdateQuery.ListConstants orderType) {
		this.orderType = orderType;
		return this;
	}

	public QueryAttributes setQueryTTL(Integer queryTTL) {
		this.queryTTL = queryTTL;
		return this;
	}

	public List<String> getNames() {
		return new ArrayList<String>(values.keySet());
	}

	public List<Object> getValues() {
		return new ArrayList<Object>(values.values());
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public List<String> getUpdateQueryNames() {
		return new ArrayList<String>(updateQueryValues.keySet());
	}

	public List<Object> getUpdateQueryValues() {
		return new ArrayList<Object>(updateQueryValues.values());
	}

	public Object getUpdateQueryValue(String name) {
		return updateQueryValues.get(name);
	}

	/**
	 * Unlike the list getters, this returns the map itself, so changes made through it reach this
	 * object.
	 */
	public Map<String, String> getQueryExtras() {
		return queryExtras;
	}

	public UpdateQuery.OperationType getOperationType() {
		return operationType;
	}

	public UpdateQuery.ListConstants getOrderType() {
		return orderType;
	}

	public Integer getQueryTTL() {
		return queryTTL;
	}
}
