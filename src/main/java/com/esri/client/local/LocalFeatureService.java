package com.esri.client.local;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.internal.value.LayerInfo2;
import com.esri.core.internal.value.TableInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * LocalFeatureService represents the capability to start a Feature Server running
 * locally.
 * 
 * A LocalFeatureService supports multiple layers/tables
 */
public class LocalFeatureService extends LocalMapService
{
    /**
     * Creates a Local Feature Service.
     */
    public LocalFeatureService() {
      setStatus(LocalServiceStatus.NONE);
      this._serviceType = "FeatureServer";
    }

    /**
     * Creates a Local Feature Service.
     * @param path The path to the feature data.
     */
    public LocalFeatureService(String path) {
      setStatus(LocalServiceStatus.NONE);
      try
      {
         setPath(path);
      }
      catch(IOException ex)
      {
         throw new RuntimeException(ex);
      }
      this._serviceType = "FeatureServer";
    }

    /**
     * Gets the URL for the FeatureServer endpoint of this service.
     */
    public String getUrlFeatureService()
    {
      return this.urlFeatureService;
    }

    private String urlFeatureService;

    /**
    * Gets a list of featureLayers belonging to this service.
    * The returned list is unmodifiable.
    */
    public List<LayerDetails> getFeatureLayers()
    {
       return featureLayers;
    }

    /*
     * The layers and tables of this service
     */
    protected ArrayList<LayerDetails> _featureLayerDetailsList = new ArrayList<LayerDetails>();
    
    /**
     * This is a live read-only view: layers added to the backing list after the start show up in
     * it.
     */
    private List<LayerDetails> featureLayers = Collections.unmodifiableList(_featureLayerDetailsList);

    static LocalFeatureService loadFeatureService(String path)
    {
      LocalFeatureService localFS = null;
      LocalMapService featureService = LocalMapService.findByPath(path);
      if( featureService instanceof LocalFeatureService)
      {
        localFS = (LocalFeatureService)featureService;
      }
      return localFS;
    }

    @Override
    protected CreateServiceInfo generateCreateServiceInfo()
    {
       CreateServiceInfo csi = super.generateCreateServiceInfo();
       // A feature service is created with the MapServer type plus an "editable" flag, which is
       // sent with a null value.
       csi.setParam("type","MapServer");
       csi.setParam("editable", null);

       return csi;
    }

    @Override
    protected void completeStart()
    {
       super.completeStart();
       // A refused start has no endpoint map, and keeps the error the server gave.
       if (getEndpoints() == null)
          return;
       String fsep = getEndpoints().get("FeatureServer");

       if(fsep != null) this.urlFeatureService = LocalServer.getInstance().getServerAddress() + fsep;

       String mdep = getEndpoints().get("MapServer");

       if(mdep != null) this._urlMapService = LocalServer.getInstance().getServerAddress() + mdep;

       String answer = this.urlFeatureService;
       _featureLayerDetailsList.clear();

       try {
          // If no FeatureServer endpoint came back, answer is null and the failure is only
          // printed, leaving the layer list empty.
          MapServiceInfo response = MapServiceInfo.fromJson(JsonRequestHandler.requestJson(answer, (Map) null), answer);

          LayerInfo2[] layers = response.getLayers();

          if ( layers != null )
          {
             for ( LayerInfo2 layer : layers)
             {
                // Layers are listed before tables, and each takes the FeatureServer URL as its
                // base.
                _featureLayerDetailsList.add ( new LayerDetails(layer, answer, this));
             }
          }

          TableInfo[] tables = response.getTables();

          if ( tables != null )
          {
             for ( TableInfo table : tables)
             {
                _featureLayerDetailsList.add ( new LayerDetails(table, answer, this));
             }
          }
       }
       catch(Exception ex )
       {
          ex.printStackTrace();
       }
    }
}
