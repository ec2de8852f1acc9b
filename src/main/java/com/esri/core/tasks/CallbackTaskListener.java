package com.esri.core.tasks;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

import javax.swing.SwingUtilities;

/**
 * Hands the outcome of a task on to a {@link CallbackListener}: the result of
 * a task that ends well, the failure of one that fails; a cancelled task
 * reports nothing. When created on the event dispatch thread, the callback is
 * called there.
 */
public class CallbackTaskListener<V> implements TaskListener<V> {

	final CallbackListener<V> callback;
	final boolean onEDT;

	public CallbackTaskListener(CallbackListener<V> callback, boolean onEDT) {
		this.callback = callback;
		this.onEDT = onEDT;
	}

	@Override
	public void onCompletion(short status, final V result) {
		if (status == ON_OK) {
			run(new Runnable() {
				@Override
				public void run() {
					callback.onCallback(result);
				}
			});
		}
	}

	@Override
	public void onError(final Throwable error) {
		run(new Runnable() {
			@Override
			public void run() {
				callback.onError(error);
			}
		});
	}

	private void run(Runnable runnable) {
		if (onEDT) {
			SwingUtilities.invokeLater(runnable);
		} else {
			runnable.run();
		}
	}
}
