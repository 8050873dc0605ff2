package com.seltetor.sdk;

import java.util.List;
import java.util.Map;

/**
 * A parsed hotel API answer: one object, a list or a map by key.
 */
public class ModelResult<T> {
	/**
	 * Only one of these is set, chosen by the request mode.
	 */
	T obj;
	List<T> list;
	Map<String, T> map;

	public T getObj() {
		return obj;
	}

	public List<T> getList() {
		return list;
	}

	public Map<String, T> getMap() {
		return map;
	}
}
