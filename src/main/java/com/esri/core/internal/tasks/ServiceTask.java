/*
 * Base class for remote service calls run as a Callable, usually on an executor. Each subclass
 * supplies execute(), which builds its request from serviceURL, actionInput and credentials and
 * parses the reply. call() runs execute once and maps exceptions to a status code. It reports
 * failures through onError, then always reports onCompletion with that status and the result.
 */
package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class ServiceTask<V> extends Object
  implements Serializable, Callable<V>
{
  private static final long serialVersionUID = 1L;
  protected final String serviceURL;
  protected UserCredentials credentials;
  protected TaskInput actionInput;
  TaskListener<V> listener;
  ResponseListener responseListener;
  /**
   * Starts as ON_OK and is only changed by the catch blocks in call(), never reset. A reused
   * instance therefore keeps an earlier failure or cancel status.
   */
  short state = TaskListener.ON_OK;

  protected ServiceTask(TaskInput actionInput, String serviceURL, UserCredentials credentials)
  {
    this(actionInput, serviceURL, credentials, null);
  }

  protected ServiceTask(TaskInput actionInput, String serviceURL, UserCredentials credentials, TaskListener<V> listener)
  {
    this.credentials = credentials;
    this.serviceURL = serviceURL;
    this.listener = (listener == null ? new TaskListener<V>() {
      @Override
      public void onCompletion(short status, V value) {
      }

      @Override
      public void onError(Throwable th) {
        th.printStackTrace();
      }
    }
    : listener);

    this.actionInput = actionInput;
  }

  public TaskListener<V> getListener()
  {
    return this.listener;
  }

  public void setListener(TaskListener<V> listener)
  {
    this.listener = listener;
  }

  public ResponseListener getResponseListener()
  {
    return this.responseListener;
  }

  public void setResponseListener(ResponseListener responseListener)
  {
    this.responseListener = responseListener;
  }

  public String getServiceURL() {
    return this.serviceURL;
  }

  public UserCredentials getCredentials() {
    return this.credentials;
  }

  public void setCredentials(UserCredentials credentials) {
    this.credentials = credentials;
  }

  /**
   * Builds a token request from the current URL and credentials on each call, so setCredentials
   * takes effect for the next execute.
   */
  protected TokenRequest getServiceCredentials() throws EsriSecurityException
  {
    return TokenRequest.create(this.serviceURL, this.credentials);
  }

  public TaskInput getActionInput()
  {
    return this.actionInput;
  }

  public void setActionInput(TaskInput actionInput)
  {
    this.actionInput = actionInput;
  }

  public abstract V execute()
    throws Exception;

  /**
   * Errors are not rethrown: on failure the returned value is null and the outcome is visible only
   * through state and the listener. For example, an IOException on an uninterrupted thread gives
   * onError(e) then onCompletion(ON_ERROR, null).
   */
  @Override
  public final V call()
  {
    V result = null;
    try {
      result = execute();
    }
    catch (ExecutionException e) {
      // An interrupted thread counts as a cancel with no onError call; otherwise the wrapped cause
      // is reported when there is one.
      if (Thread.currentThread().isInterrupted())
        this.state = TaskListener.ON_CANCEL;
      else {
        this.state = TaskListener.ON_ERROR;
        this.listener.onError(e.getCause() != null ? e.getCause() : e);
      }
    }
    catch (InterruptedException e) {
      // Interruption during blocking work or I/O is reported only as ON_CANCEL, without calling
      // onError.
      this.state = TaskListener.ON_CANCEL;
    }
    catch (InterruptedIOException e) {
      this.state = TaskListener.ON_CANCEL;
    }
    catch (Throwable th) {
      if (Thread.currentThread().isInterrupted())
        this.state = TaskListener.ON_CANCEL;
      else {
        this.state = TaskListener.ON_ERROR;
        this.listener.onError(th);
      }
    }
    finally
    {
      // Runs on every path, after any onError, so listeners get exactly one completion per call().
      this.listener.onCompletion(this.state, result);
    }
    return result;
  }
}
