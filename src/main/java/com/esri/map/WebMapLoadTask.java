/*
 * Runs one service task as a Callable and wraps the outcome in a LoadResult: either its value with
 * the credentials it used, or the error. On a failure, unless the thread is interrupted or there
 * is no listener, the listener decides whether to skip, retry with new credentials, or stop.
 */
package com.esri.map;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

class WebMapLoadTask<V> implements Callable<WebMapLoadTask.LoadResult<V>> {
    
    
    final ServiceTask<V> task;
    final OnWebMapLoadListener listener;
    final WebMap webMap;
    final WebMapLayer layer;
    
    /**
     * Holds either a value with credentials or an error; the other fields stay null.
     */
    static class LoadResult<V>{
        V value;
        UserCredentials credentials;
        Exception error;
        
        LoadResult(V value, UserCredentials credentials){
            this.value=value;
            this.credentials=credentials;
        }
        public LoadResult(Exception exception) {
           this.error=exception;
        }
        public Exception getError() {
            return error;
        }
    }

    public WebMapLoadTask(ServiceTask<V> task,WebMap webMap, WebMapLayer layer,OnWebMapLoadListener listener) {
        this.task=task;
        this.listener=listener;
        this.webMap=webMap;
        this.layer=layer;
    }
    
    LoadResult<V> handleLoadError(Exception error) {
      MapLoadAction action= listener.onWebMapLoadError(this.webMap, this.layer, null, error,this.task.getCredentials());
        if(action != null && action.getAction() !=null){
            switch(action.getAction()){
            case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:{
               return new LoadResult<V>(error);
            }
            case CONTINUE_OPEN_WITH_THE_PARAMETER:{
                // if credentials are returned new request has to be built
               this.task.setCredentials((UserCredentials) action.getParameter());
               // Retries the whole call with the new credentials. A further failure asks the
               // listener again, so retries go on for as long as it keeps returning this action.
               return call();
               
            }
            default:{
                // Any other action only prints this and then yields the same error result as a
                // skip.
                System.out.println("WebMap Action: CANCEL_OPEN");
                break;
            }
            }
            return new LoadResult<V>(error);
        }
        // A missing action, or one with no action set, also ends in an error result.
        return new LoadResult<V>(error);
    }

    @Override
    public LoadResult<V>  call()
    {
        // Null is returned on interrupt exceptions, on cancelled I/O, and on errors while
        // interrupted or with no listener.
        try {
         return  new LoadResult<V>(this.task.execute(), this.task.getCredentials());
        }  catch (ExecutionException e) {
            if ( !Thread.currentThread().isInterrupted() &&  listener != null) {
                return handleLoadError(e);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception so callers can still see it,
            // then falls through to return null.
            Thread.currentThread().interrupt();
        } catch (InterruptedIOException e) {
           //transaction was cancelled
            return null;
        } catch (Exception error) {
           
            /** not canceled: check error type and eventually handle **/
            if ( !Thread.currentThread().isInterrupted() &&  listener != null) {
                return handleLoadError(error);
            }
        }
        return null;
    }
}
