/*
 * Maps a section name such as data to its RowSet. A name that is not stored gives null.
 */
package com.ellenia.api;

import java.util.HashMap;

public class ResultSet {
	private HashMap<String, RowSet> sets = new HashMap<String, RowSet>();

	public void put(String name, RowSet set) {
		sets.put(name, set);
	}

	public RowSet get(String name) {
		return sets.get(name);
	}
}
