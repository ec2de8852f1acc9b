package com.esri.client.local;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.internal.value.LayerInfo2;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.Layer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The ArcGISLocalFeatureLayer starts the {@link LocalMapService} or {@link LocalFeatureService}
 * for a path and returns the layer. It will start a service if the service
 * path is not started, otherwise it will use the existing service
 */
public class ArcGISLocalFeatureLayer extends ArcGISFeatureLayer
{
   private LocalMapService service;

   private boolean settingUrl = false;
   private String startError = null;

   /**
    * Stays 0 unless set by the id constructor or resolved from layerName in setUrl.
    */
   int layerId;

   public ArcGISLocalFeatureLayer(String path, String layerName)
   {
      this(path, layerName, false);
   }
   /**
    * @param path The path to the data file
    * @param layerName The layer name to be rendered
    * @param editable Whether or not to allow a feature layer to be edited at runtime.
    */
   public ArcGISLocalFeatureLayer(String path, String layerName, boolean editable)
   {
      this.path = path;
      this.layerName = layerName;
      this._isEditable = editable;
   }

   public ArcGISLocalFeatureLayer(String path, int layerId)
   {
      this(path, layerId, false);
   }
   /**
    * @param path The path to the data file
    * @param layerId The layer id to be rendered
    * @param editable Whether or not to allow a feature layer to be edited at runtime.
    */
   public ArcGISLocalFeatureLayer(String path, int layerId, boolean editable)
   {
      this.path = path;
      this.layerId = layerId;
      this._isEditable = editable;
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
   public void setUrl(String url)
   {
      // Resolving a name costs a request to the service URL; the id passed in is used directly
      // otherwise.
      if (!settingUrl)
         return;
      if (layerName != null)
      {
         //we have a layer name, we need to determine the id for this name,and which url we are using
         boolean layerExists = false;

         try
         {
            //send a request to the service url and look for the layer name
            MapServiceInfo response = MapServiceInfo.fromJson(JsonRequestHandler.requestJson(url, (Map) null), url);
            for (LayerInfo2 layerDetail : response.getLayers())
            {
               // Names match without regard to case, and if several layers share a name the last
               // one wins.
               if (layerDetail.getName().equalsIgnoreCase(layerName))
               {
                  this.layerId = layerDetail.getId();
                  layerExists = true;
               }
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            this.setStatus(Layer.LayerStatus.ERRORED);
         }
         // A failed request also lands here, so a lookup error is reported as a missing layer.
         if (!layerExists)
         {
            this.service.failStart("Layer " + this.layerName + " does not exist in " + this.path);
            return;
         }
      }

      // The layer URL is the service URL plus the layer id, for example ".../MapServer" with id 2
      // becomes ".../MapServer/2".
      if (settingUrl)
         super.setUrl(url + "/" + this.layerId);
   }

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

      if( service == null )
      {
         // create service
         if (isEditable())
            service = new LocalFeatureService();
         else
            service = new LocalMapService();
         // Records set on this layer before a service exists are passed on here.
         service.setMaximumRecords(maximumRecords);

         // listen for the service start to complete
         LocalServiceStartCompleteListener listener = new FeatureStartListener();
         service.addLocalServiceStartCompleteListener(listener);

         // now ask the service to start so we can get service url for feature layer
         try
         {
            service.setPath(path);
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
      else if(isEditable() && !(service instanceof LocalFeatureService))
      {
         System.err.println("Error: Cannot create a local feature service for "+path+" as a local map service is already running.");
         setStatus(Layer.LayerStatus.ERRORED);
         fireLayerCreateErrorEvent("Cannot create a local feature service for "+path+" as a local map service is already running.");
         return;
      }
      else
      {
         // service is already created, listen for its start to complete
         LocalServiceStartCompleteListener listener = new FeatureStartListener();
         service.addLocalServiceStartCompleteListener(listener);
      }
   }

   // completes the layer initialization once the service start has completed
   private void applyRenderer()
   {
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
         if (service.getError() != null)
            err.append(service.getError());
         setStatus(Layer.LayerStatus.ERRORED);
         fireLayerCreateErrorEvent(err.toString());
      }
      else
      {
         settingUrl = true;
         // setUrl may call failStart when the layer name is not found, which sets the service
         // error checked just below.
         setUrl(service.getUrl());
         settingUrl = false;

         // raise base complete init
         if(service.getError() == null) super.internalInit();

         // Reports a layer-name lookup failure raised during setUrl, so the base initialization is
         // skipped.
         if(service.getError() != null)
            fireLayerCreateErrorEvent(service.getError());
      }
   }

   private class FeatureStartListener implements LocalServiceStartCompleteListener
   {
      @Override
      public void localServiceStartComplete(LocalServiceStartCompleteEvent evt)
      {
         applyRenderer();
         // remove listeners
         service.removeLocalServiceStartCompleteListener(this);
      }
   }

   String layerName = null;

   String path = null;

   //SUPPORT FOR THE LOCAL SERVICE
   int maximumRecords = 1000;

   /**
    * Sets the maximum records returned by any query or find operation. Default is 1000.
    */
   public void setMaximumRecords(int maxRecords)
   {
      // Once a service exists the value goes straight to it, and the local field keeps its old
      // value.
      if(service != null) service.setMaximumRecords(maxRecords);
      else this.maximumRecords = maxRecords;
   }

   /**
    * Gets the maximum records returned by any query or find operation.
    * The default is 1000.
    */
   public int getMaximumRecords()
   {
      if(service != null) return (service.getMaximumRecords());
      else return (this.maximumRecords);
   }
}
