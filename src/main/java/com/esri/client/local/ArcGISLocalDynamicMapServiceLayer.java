package com.esri.client.local;

import com.esri.map.ArcGISDynamicMapServiceLayer;
import com.esri.map.Layer;

import java.io.File;
import java.io.IOException;

/**
 * The ArcGISLocalDynamicMapServiceLayer starts the {@link LocalMapService}
 * for a path and returns the layer. It will start a service if the service
 * path is not started, otherwise it will use the existing service
 */
public class ArcGISLocalDynamicMapServiceLayer extends ArcGISDynamicMapServiceLayer
{
   /**
    * Holds the IOException message from a failed start so completeInit can report it alongside any
    * error the service itself records.
    */
   private String startError = null;
   /**
    * Raised only while completeInit passes the service URL on; setUrl ignores every other call.
    */
   private boolean settingUrl = false;
   private String path;
   private boolean enableDynamicLayers = false;

   private LocalMapService service;

   public ArcGISLocalDynamicMapServiceLayer(String path)
   {
      this.path = path;
   }

   /**
    * @return gets the service that is being used internally by this layer
    */
   public LocalMapService getSource()
   {
      return service;
   }

   /**
    * Internal use only.
    */
   @Override
   protected void internalInit()
   {
      try
      {
         // If a service for the same path is already running it is reused.
         service = LocalMapService.findByPath(LocalMapService.isHttpUrl(path) ? path : new File(path).getCanonicalPath());
      }
      catch (IOException e1)
      {
         fireLayerCreateErrorEvent(e1);
         return;
      }

      // No running service for this canonical path, so this layer creates and starts one and owns
      // its settings.
      if( service == null )
      {
         // create service
         service = new LocalMapService();

         // listen for the service start to complete
         LocalServiceStartCompleteListener listener = new ServiceStartListener();
         service.addLocalServiceStartCompleteListener(listener);

         // now ask the service to start
         try
         {
            service.setPath(path);
            // The dynamic layers flag is copied into the service only here, before the start,
            // which is why setEnableDynamicLayers refuses changes once the layer is ready.
            service.setEnableDynamicLayers(getEnableDynamicLayers());
            service.startAsync();
         }
         catch (IOException e)
         {
            startError = e.getMessage();
            // manually update the service status
            service.setStatus(LocalServiceStatus.STARTFAILED);
         }
      }
      else if(service.getStatus() == LocalServiceStatus.STOPPING)
      {
         fireLayerCreateErrorEvent("Failed to create layer as the service with the same path is already stopping.");
         return;
      }
      else
      {
         // service is already created, listen for its start to complete
         LocalServiceStartCompleteListener listener = new ServiceStartListener();
         // A reused service keeps its own settings; this layer's enableDynamicLayers value is not
         // applied to it.
         service.addLocalServiceStartCompleteListener(listener);
      }
   }

   /**
    * Internal use only
    */
   @Override
   public void setUrl(String url)
   {
      // stub out the public method so that external apps do not have access;
      // only the layer itself sets the url during initialization
      if (settingUrl)
         super.setUrl(url);
   }

   private class ServiceStartListener implements LocalServiceStartCompleteListener
   {
      @Override
      public void localServiceStartComplete(LocalServiceStartCompleteEvent evt)
      {
         // Runs once per layer; the listener removes itself afterwards so a later start event does
         // not initialize the layer a second time.
         completeInit();

         // remove listeners
         service.removeLocalServiceStartCompleteListener(this);
      }

   }

   /**
    * whether or not to enable dynamic layers
    */
   public boolean getEnableDynamicLayers()
   {
      return enableDynamicLayers;
   }

   /**
    * Whether or not to enable dynamic layers.  MUST be called before a service is started as any setting done post
    * startup will not be effective.
    */
   public void setEnableDynamicLayers(boolean enable)
   {
      if (isReady())
         throw new RuntimeException("Dynamic layers value must be set before service is started.");

      this.enableDynamicLayers = enable;
   }

   // performs the actual work after the service is ready
   // this is called when the service start completes
   private void completeInit()
   {
      // Either error source fails the layer; when both are present they are joined by a newline.
      if (service.getError() != null || startError != null)
      {
         // construct error message
         StringBuilder err = new StringBuilder();
         if (startError != null)
         {
            err.append(startError);
         }
         if (err.length() > 0 && service.getError() != null)
         {
            err.append("\n");
         }
         // With only startError set, the service error is null and nothing more is appended.
         if (service.getError() != null)
            err.append(service.getError());
         setStatus(Layer.LayerStatus.ERRORED);
         fireLayerCreateErrorEvent(err.toString());
      }
      else
      {
         // The flag must be true around this call or the overridden setUrl drops the URL; it is
         // reset so outside callers stay blocked.
         settingUrl = true;
         setUrl(service.getUrl());
         settingUrl = false;

         super.internalInit();
      }
   }
}
