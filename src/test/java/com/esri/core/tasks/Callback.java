package com.esri.core.tasks;

import com.esri.core.map.CallbackListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a callback that keeps what an asynchronous call hands it and
 * lets the test wait for it.
 */
public class Callback<V> implements CallbackListener<V> {

	private final CountDownLatch done = new CountDownLatch(1);
	private V result;
	private Throwable error;

	@Override
	public void onCallback(V result) {
		this.result = result;
		done.countDown();
	}

	@Override
	public void onError(Throwable error) {
		this.error = error;
		done.countDown();
	}

	/** @return the result, after failing on an error or a timeout. */
	public V result() throws Throwable {
		if (error() != null) {
			throw error;
		}
		return result;
	}

	/** @return the error, null if the call succeeded. */
	public Throwable error() throws InterruptedException {
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new AssertionError("no callback");
		}
		return error;
	}
}
