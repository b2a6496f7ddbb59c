/*
 * Passes elements between threads: put appends to a shared CircularQueue and wakes waiters, while
 * get blocks on that queue's monitor until an element exists.
 */
package com.lanlarex.common.collections;

import java.io.IOException;

/**
 * A thread safe queue.
 *
 */
public class BlockingQueue<E> {
	
	private final CircularQueue<E> _queue = new CircularQueue<E>(128);
	private String _name = "BLOCKING QUEUE";

	public BlockingQueue() {
	}

	public void setName(String name) {
		_name = name;
	}

	public void put(E object) throws Exception {
		synchronized (_queue) {
			_queue.enqueue(object);
			_queue.notifyAll();
		}
		Thread.sleep(1);
	}

	public E get() throws IOException {
		E object;
		synchronized (_queue) {

			// The loop rechecks emptiness after each wake, and interrupts are swallowed, so
			// waiting continues.
			while (0 == _queue.size()) {
				try {
					_queue.wait();
				} catch (InterruptedException ex) { }
			}

			object = _queue.dequeue();
		}
		return object;
	}
	
	public int size() {
		return _queue.size();
	}

}
