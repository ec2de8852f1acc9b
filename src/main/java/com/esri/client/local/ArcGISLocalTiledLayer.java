/*
 * Shows locally stored tiled data through a native layer whose handle is set by createNativeLayer
 * and passed to every native call. Initialization runs on a background task: it resolves the path,
 * initializes the native layer, reads the spatial reference and level-of-detail scales, and then
 * reports the outcome through the layer status and a create-complete or create-error event.
 * getLegend turns the native legend JSON into a legend collection.
 */
package com.esri.client.local;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.map.Layer;

import java.io.File;
import java.io.IOException;

/**
 * ArcGISLocalTiledLayer displays locally stored tiled data found at the given path.
 */
public class ArcGISLocalTiledLayer extends Layer
{
  String path;
  Envelope extent;

  /**
   * Create a local tiled layer from local tiled data.
   * 
   * @param path
   *          The path to the tiled data. If the path is a directory, its
   *          conf.cdi file is used.
   */
  public ArcGISLocalTiledLayer(String path)
  {
    super();

    this.path = path;
  }

  private Envelope cachedExtent = null;

  /**
   * Initializes the layer on a background task.
   * @exception RuntimeException If the layer is already initialized.
   */
  @Override
  protected void internalInit()
  {
    // A second call throws here, before any task is submitted.
    if (getStatus() != Layer.LayerStatus.UNINITIALIZED)
      throw new RuntimeException("Layer already initialized");

    // The work runs on the shared request executor, so internalInit returns at once and callers
    // learn the outcome only from the status and events.
    TaskExecutors.requestExecutor.submit(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          File f = new File(path);
          // For a directory, only the existence of its conf.cdi file is checked; for example,
          // "/data/cache" is checked as "/data/cache/conf.cdi".
          if (f.isDirectory())
          {
            f = new File(path + "/conf.cdi");
          }
          if (f.exists())
          {
            // Throws on a native failure, and the catch below turns that into ERRORED plus an
            // error event.
            initializeNativeLayer();
            setDefaultSpatialReference(SpatialReference.create(nativeGetSpatialReference(getLayerHandle())));
            createResolutionList(nativeGetLODScales(getLayerHandle()));
            setFullExtent(getFullExtent());

            // The status is set before the event fires, so listeners already see INITIALIZED.
            setStatus(Layer.LayerStatus.INITIALIZED);
            fireLayerCreateCompleteEvent();          
          }
          else
          {
            setStatus(Layer.LayerStatus.ERRORED);
            fireLayerCreateErrorEvent(f + " does not exist.");
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          setStatus(Layer.LayerStatus.ERRORED);
          fireLayerCreateErrorEvent(e);
        }
      }
    });
  }

  protected void createResolutionList(double[] scales)
  {
    for (double val : scales)
    {
      // Scales are appended in native order, and any existing entries are kept.
      _resolutionList.add(val);
    }
  }

  @Override
  protected void init(boolean b, int[] ia, String str, float f)
  {
    // Not used by this layer.
  }

  @Override
  protected void createNativeLayer()
  {
    setLayerHandle(nativeCreateLayer());
  }

  @Override
  protected void initializeNativeLayer()
  {
    // The original path goes to the native layer, even when the existence check used the conf.cdi
    // file inside it.
    if (!nativeInitialize(getLayerHandle(), path))
      throw new RuntimeException("Failed to initialize tiled data at " + path);
  }

  native long nativeCreateLayer();

  native boolean nativeInitialize(long layerHandle, String path);

  native double[] nativeGetLODScales(long layerHandle);

  native int nativeGetSpatialReference(long layerHandle);

  native String nativeGetLegendJson(long layerHandle);

  @Override
  public LayerLegendInfoCollection getLegend()
  {
    LayerLegendInfoCollection legendInfos = null;
    try
    {
      // If parsing fails, the fallbacks below parse a null parser instead, and if that also fails
      // the method returns null.
      legendInfos = LayerLegendInfoCollection.fromJson(JsonUtils.createParser(nativeGetLegendJson(getLayerHandle())), "");
    }
    catch (IOException e)
    {
      try
      {
        legendInfos = LayerLegendInfoCollection.fromJson(null, "");
      }
      catch (Exception e1)
      {
      }
    }
    catch (Exception e)
    {
      try
      {
        legendInfos = LayerLegendInfoCollection.fromJson(null, "");
      }
      catch (Exception e1)
      {
      }
    }
    return legendInfos;
  }

}
