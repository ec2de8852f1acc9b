/*
 * Per-instance pair of fixed five-thread pools, for requests and responses, with a shutdown that
 * stops both.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolHolder
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  static short poolSize = 5;

  public final ThreadPoolExecutor requestPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(poolSize);

  public final ThreadPoolExecutor responsePool = (ThreadPoolExecutor)Executors.newFixedThreadPool(poolSize);

  /**
   * The response pool is stopped in finally, so it shuts down even if stopping the request pool
   * throws. With DiscardPolicy, a task handed over later is dropped quietly instead of throwing
   * RejectedExecutionException.
   */
  public synchronized void shutdown() {
    try {
      this.requestPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
      this.requestPool.shutdownNow();
    } finally {
      this.responsePool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
      this.responsePool.shutdownNow();
    }
  }
}
