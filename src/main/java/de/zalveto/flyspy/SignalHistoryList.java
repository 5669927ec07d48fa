package de.zalveto.flyspy;

import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * SignalHistoryList
 * list with a size limit: addFirst puts new elements at the front
 * and removes elements from the end while the limit is exceeded
 *
 * @param <E>
 */
public class SignalHistoryList<E> extends LinkedList<E> {
	private static final long serialVersionUID = 1L;
	private final static Logger ourLogger = Logger.getLogger(SignalHistoryList.class.getName());
	
	int myLimit;
	
	public SignalHistoryList(int aLimit) {
		this.myLimit = aLimit;
	}
	
	/**
	 * Only addFirst enforces the limit; add and addLast do not. The limit must be at least 0. With
	 * a negative limit, removeLast runs on an empty list and throws.
	 */
	@Override
	public void addFirst(E o) {
		super.addFirst(o);
		while (size() > myLimit) {
			super.removeLast();
		}
	}
	
}
