/*
 * Holds an ordered list of Rows that can be read whole or walked once, because nothing moves the
 * cursor back.
 */
package com.ellenia.api;

import java.util.ArrayList;

public class RowSet {
	private ArrayList<Row> rows = new ArrayList<Row>();
	private int cursor = 0;

	public void add(Row row) {
		rows.add(row);
	}

	public Row[] getAllRows() {
		return rows.toArray(new Row[0]);
	}

	public boolean hasNext() {
		return cursor < rows.size();
	}

	/**
	 * Throws IndexOutOfBoundsException past the end, so call hasNext first.
	 */
	public Row next() {
		return rows.get(cursor++);
	}
}
