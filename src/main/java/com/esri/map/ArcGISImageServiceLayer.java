package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.service.ExportImageTask;
import com.esri.core.internal.tasks.service.ImageExportParams;
import com.esri.core.internal.tasks.service.ImageServiceInfoTask;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;

/**
 * Represents a dynamic image service layer which displays a hosted image to the
 * map. To have control over the image display, image options can also be set
 * such as the compression quality and image format etc.
 */
public class ArcGISImageServiceLayer extends DynamicLayer implements TimeAwareLayer {

	/**
	 * Starts as an empty info object so the pixel and band getters do not dereference null before
	 * initialization finishes.
	 */
	private ImageServiceInfo serviceInfo = new ImageServiceInfo(null);

	private ImageServiceParameters serviceParameters;
	private TimeExtent timeInterval;

	/**
	 * Creates an instance of an ArcGISImageServiceLayer.
	 */
	public ArcGISImageServiceLayer() {
		super();
		serviceParameters = new ImageServiceParameters();
	}

	/**
	 * Creates an instance of an ArcGISImageServiceLayer.
	 */
	public ArcGISImageServiceLayer(String url, UserCredentials credentials, ImageServiceParameters options) {
		super(url, credentials);
		// The options are passed to the ImageServiceParameters constructor. The no-argument
		// constructor creates default parameters the same way.
		serviceParameters = new ImageServiceParameters(options);
	}

	/**
	 * Creates an instance of an ArcGISImageServiceLayer from a URL.
	 * 
	 * @param url
	 *            A {@linkplain String} The REST end point of the
	 *            {@link ArcGISImageServiceLayer}.
	 */
	public ArcGISImageServiceLayer(String url) {
		this(url, null, null);
	}

	/**
	 * Creates an instance of an ArcGISImageServiceLayer from a URL.
	 *
	 * @param url
	 *            A {@linkplain String} The REST end point of the
	 *            {@link ArcGISImageServiceLayer}.
	 */
	public ArcGISImageServiceLayer(String url, UserCredentials credentials) {
		this(url, credentials, null);
	}

	/**
	 * Creates an instance of an ArcGISImageServiceLayer from a URL and
	 * parameters. These parameters allow you to customize the image returned by
	 * the layer.
	 * 
	 * @param url
	 *            A {@linkplain String} The REST end point of the
	 *            {@link ArcGISImageServiceLayer}.
	 * 
	 * @param parameters
	 *            {@link ImageServiceParameters} These parameters allow you to
	 *            customize the image returned by the layer.
	 */
	public ArcGISImageServiceLayer(String url, ImageServiceParameters parameters) {
		this(url, null, parameters);
	}

	/**
	 * Property method for pixelSizeX Indicates the width of the pixel of the
	 * raster dataset in map units.
	 * 
	 * @return the unit value of each pixel on the raster data along x- axis
	 */
	public double getPixelSizeX() {
		return serviceInfo.getPixelSizeX();
	}

	/**
	 * Property method for pixelSizeY Indicates the height of the pixel of the
	 * raster dataset in map units.
	 * 
	 * @return the unit value of each pixel on the raster data along y- axis
	 */
	public double getPixelSizeY() {
		return serviceInfo.getPixelSizeY();
	}

	/**
	 * Property method for pixelType Indicates the pixel type of the raster
	 * dataset.
	 * 
	 * @return the pixel type of the raster data
	 */
	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return serviceInfo.getPixelType();
	}

	/**
	 * Property method for minValues Indicates the minimum pixel values of each
	 * band.
	 * 
	 * @return the minimum pixel value of each band
	 */
	public double[] getMinValues() {
		return serviceInfo.getMinValues();
	}

	/**
	 * Property method for maxValues Indicates the maximum pixel values of each
	 * band.
	 * 
	 * @return the maximum pixel value of each band
	 */
	public double[] getMaxValues() {
		return serviceInfo.getMaxValues();
	}

	/**
	 * Property method for meanValues Indicates the mean pixel values of each
	 * band.
	 * 
	 * @return the mean pixel value of each band
	 */
	public double[] getMeanValues() {
		return serviceInfo.getMeanValues();
	}

	/**
	 * Property method for stdvValues Indicates the standard deviation of the
	 * pixel values of each band.
	 * 
	 * @return the standard deviation of the pixel values of each band
	 */
	public double[] getStdvValues() {
		return serviceInfo.getStdvValues();
	}

	/**
	 * Property method for bandCount Indicates the number of bands in the image
	 * service.
	 * 
	 * @return the number of bands
	 */
	public int getBandCount() {
		return serviceInfo.getBandCount();
	}

	/**
	 * Gets the image service parameters of the ArcGISImageServiceLayer.
	 * 
	 * @return The ImageServiceParameters used for the export image
	 *         operation.
	 */
	public ImageServiceParameters getOptions() {
		return serviceParameters;
	}

	/**
	 * Sets the bands used by the ArcGISImageServiceLayer.
	 * 
	 * @param bandIds
	 *            An array of Band IDs.
	 */
	public void setBandIds(int[] bandIds) {
		// Band ids are checked only once the band count is known. Before the layer is ready, any
		// array is stored unchecked. A null array is always accepted.
		if (isReady()) {
			
			// No more ids than bands, and each id must lie in [0, bandCount). For example, with 3
			// bands, {0, 2} passes and {3} fails.
			if (bandIds != null && bandIds.length > getBandCount()) {
				throw new IllegalArgumentException("This image server has "
						+ getBandCount() + " bands.");
			}
			
			if (bandIds != null) {
				for (int i = 0; i < bandIds.length; i++) {
					if (bandIds[i] < 0 || bandIds[i] >= getBandCount()) {
						throw new IllegalArgumentException(
								"Band id should be 0 or less than "
										+ getBandCount() + ".");
					}
				}
			}
		}
		serviceParameters.setBandIds(bandIds);
		
	}

	/**
	 * Gets the bandIds used by the ArcGISImageServiceLayer.
	 * 
	 * @return An array of Band IDs
	 */
	public int[] getBandIds() {
		return serviceParameters.getBandIds();
	}

	/**
	 * Sets the compression quality, 0-100.
	 * 
	 * @param compressionQuality
	 *            {int} percentage value for Image Compression quality. Value
	 *            should be between 0 and 100.
	 */
	public void setCompressionQuality(int compressionQuality) {
		// The range is inclusive, so 0 and 100 are both accepted.
		if (compressionQuality >= 0 && compressionQuality <= 100) {
			serviceParameters.setCompressionQuality(compressionQuality);
		} else {
			throw new IllegalArgumentException(
					"Compression quality should be between 0 and 100, both inclusive.");
		}
	}

	/**
	 * Gets the compression quality, 0-100.
	 * 
	 * @return An int value for Image Compression quality.
	 */
	public int getCompressionQuality() {
		return serviceParameters.getCompressionQuality();
	}

	/**
	 * Sets the image format.
	 * 
	 * @param imageFormat
	 *            the image format.
	 */
	public void setImageFormat(ImageServiceParameters.IMAGE_FORMAT imageFormat) {
		serviceParameters.setFormat(imageFormat);
	}

	/**
	 * Gets the image format.
	 * 
	 * @return the image format.
	 */
	public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
		return serviceParameters.getFormat();
	}

	/**
	 * Sets the interpolation technique to be used.
	 * 
	 * @param interpolationMethod
	 *            value of interpolation.
	 */
	public void setInterpolation(ImageServiceParameters.RSP interpolationMethod) {
		serviceParameters.setInterpolation(interpolationMethod);
	}

	/**
	 * Gets interpolation technique to be used.
	 * 
	 * @return value of interpolation.
	 */
	public ImageServiceParameters.RSP getInterpolation() {
		return serviceParameters.getInterpolation();
	}

	/**
	 * MosaicRule property defines how to mosaic multiple rasters in the image
	 * service.
	 * 
	 * @param mosaicRule
	 *            the mosaic rule to use.
	 */
	public void setMosaicRule(MosaicRule mosaicRule) {
		serviceParameters.setMosaicRule(mosaicRule);
	}

	/**
	 * MosaicRule property defines how to mosaic multiple rasters in the image
	 * service.
	 * 
	 * @return The MosaicRule instance set to properties.
	 */
	public MosaicRule getMosaicRule() {
		return serviceParameters.getMosaicRule();
	}

	/**
	 * Sets the rendering rasterfunction that applies to the layer.
	 * 
	 * @param renderingRule
	 *            The raster function that applies to this layer.
	 */
	public void setRenderingRule(RasterFunction renderingRule) {
		serviceParameters.setRenderingRule(renderingRule);
	}

	/**
	 * Gets the rendering rasterfunction that applies to the layer.
	 * 
	 * @return The raster function that applies to this layer.
	 */
	public RasterFunction getRenderingRule() {
		return serviceParameters.getRenderingRule();
	}

	/**
	 * Override of internalInit that handles determining of the layer properties
	 * asynchronously.
	 */
	@Override
	protected void internalInit() {

		if (getLayerHandle() == 0) {
			createNativeLayer();
		}

		if (getStatus() != LayerStatus.UNINITIALIZED) {
			throw new RuntimeException("Layer already initialized");
		}
		// get information about this layer from the server

		TaskExecutors.requestExecutor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					
					ImageServiceInfoTask request = new ImageServiceInfoTask(getUrl(),
							getCredentialsInternal());

					serviceInfo = loadServiceInfo(request);
					
					setCopyrightText(serviceInfo.getCopyrightText());
					
					// A name already set by the caller is kept. Only a null or empty name is
					// replaced by the service name.
					if (getName() == null || getName().length() < 1) {
						setName(serviceInfo.getName());
					}

					MapGeometry mapGeometry = serviceInfo.getExtent();
					Envelope initialExtent = serviceInfo.getInitialExtent();

					Envelope fullExtent = serviceInfo.getFullExtent();
					// When the service gives no initial or full extent, the general extent
					// geometry is used in its place. It is cast to Envelope, so a non-envelope
					// geometry throws and the layer ends ERRORED.
					if (initialExtent == null && mapGeometry != null) {
						initialExtent = (Envelope) mapGeometry.getGeometry();
					}
					if (fullExtent == null && mapGeometry != null) {
						fullExtent = (Envelope) mapGeometry.getGeometry();
					}

					// The spatial reference comes only from the extent geometry and stays null
					// when the service has none. Unlike the map service layer, initialization does
					// not fail on that.
					SpatialReference sr = null;
					if (mapGeometry != null) {
						sr = mapGeometry.getSpatialReference();
					}

					setInitialExtent(initialExtent);
					setFullExtent(fullExtent);
					setDefaultSpatialReference(sr);
					_nativeCreateSpatialRef = sr;

					//set status to success
					
					setStatus(LayerStatus.INITIALIZED);									
					initializeNativeLayer();
					
					applyScaleOverrides(serviceInfo.getMinScale(), serviceInfo.getMaxScale());
					
					fireLayerCreateCompleteEvent();
					
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(LayerStatus.ERRORED);
					fireLayerCreateErrorEvent(e);
				}
			}
		});
	}

	@Override
	public LayerLegendInfoCollection getLegend() {
		return null;
	}
	
	@Override
	ExportImageTask createImageRequest(
			int width, int height, Envelope envelope, SpatialReference sr) {
		ImageExportParams requestParams =  
		    	new ImageExportParams();
		    requestParams.setExtent(envelope);
		    requestParams.setBboxSpatialReference(sr);
		    requestParams.setWidth(width);
		    requestParams.setHeight(height);
		    // The layer's shared parameter object is passed on, so later setter changes affect
		    // subsequent exports.
		    requestParams.setParameters(serviceParameters);
		    requestParams.setImageSpatialReference(sr);
		    requestParams.setTimeExtent(getTimeInterval());
		    return new ExportImageTask(requestParams, getUrl(), getCredentialsInternal());
	}
	
	/**
	 * Visibility, name and opacity arguments are ignored for image services.
	 */
	@Override
	protected void init(boolean visible, int[] visibleLayers, String name,
			float opacity) {
	}

	/**
	 * Indicates if the ArcGISImageService supports time. The layer has to be
	 * ready, the service version has to be 10.0 or later and the service has
	 * to provide time information. If so, isTimeAware() returns true,
	 * otherwise it returns false.
	 * 
	 * @return A boolean indicating if the image service supports time or not.
	 */
	@Override
	public boolean isTimeAware() {
		// Besides the service version, this requires getMapServer() to have time info. It is not
		// shown to be loaded by this layer's initialization.
		return isReady() && serviceInfo.getCurrentVersion() >= 10.0
				&& getMapServer().getTimeInfo() != null;
	}

	/**
	 * Get the time extent from the service.
	 * 
	 * @return {@link TimeExtent} service.
	 */
	@Override
	public TimeExtent getTimeExtent() {
		return (isTimeAware() ? getMapServer().getTimeInfo()
				.getTimeExtent() : null);
	}

	/**
	 * Property method for getting the timeInterval property. timeInterval
	 * accepts a TimeExtent object representing the begin and end date/time of
	 * the time slice.
	 * 
	 * @return The {@link TimeExtent} timeInterval.
	 */
	@Override
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}

	/**
	 * Property method for setting the timeInterval property. The timeInterval
	 * accepts a TimeExtent object representing the begin and end date/time of
	 * the time slice.
	 * 
	 * @param interval
	 *            The {@link TimeExtent} timeInterval to set.
	 */
	@Override
	public void setTimeInterval(TimeExtent interval) {
		timeInterval = interval;
		refresh();
	}

	/**
	 * Gets {@link TimeInfo} from the service.
	 * 
	 * @return the {@link TimeInfo}.
	 */
	@Override
	public TimeInfo getTimeInfo() {
		return (isTimeAware() ? getMapServer().getTimeInfo()
				: null);
	}

}
