package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.popup.MapTipPopup;
import com.esri.core.internal.ui.HtmlPaneFactory;
import com.esri.core.map.Graphic;
import com.esri.core.map.TimeExtent;
import com.esri.core.symbol.Symbol;
import com.esri.map.popup.MapPopup;
import com.esri.map.popup.PopupDialog;
import com.esri.runtime.ArcGISRuntime;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.media.nativewindow.NativeSurface;
import javax.media.nativewindow.ProxySurface;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLPbuffer;
import javax.media.opengl.GLProfile;
import javax.media.opengl.Threading;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * JMap displays GIS Map data in your application. There are two basic required steps.
 * <p>
 * <ol>
 * <li>Set the <b>map spatial reference</b>, for example with the {@link #JMap(SpatialReference, Envelope)} constructor.
 * <li>Add layers to the map using the {@link LayerList} obtained using the {@link #getLayers()} method.
 * </ol>
 *
 * Basic operations are also supported including <b>zoom</b>,<b>pan</b>,<b>scale</b> and <b>rotation</b>.
 * */
public class JMap extends JComponent implements Pageable {

	/**
	 * whether the frame render time is drawn on the map
	 */
	static boolean showFPS;

	/**
	 * the map's mapTipHandler
	 */
	private MapTipPopup mapTipHandler = null;

	private boolean showingCopyright = true;
	private JTextPane copyrightPane = null;
	private LocationOnMap copyrightLocation = LocationOnMap.BOTTOM_LEFT;
    private Dimension copyrightSize = null;

	/**
	 * Listener to ensure the copyright is placed on the map appropriate to the placement and maps size
	 *
	 */
    private class CopyrightResizeListener extends ComponentAdapter {

		private JComponent component;
		/**
		 * Constructor
		 *
		 * @param component component is used to get the size of map
		 */
		CopyrightResizeListener(JComponent component) {
            this.component = component;
        }

		/**
		 * Align the copyright to take into account the map's new size
		 */
		@Override
		public void componentResized(ComponentEvent e) {
			if (copyrightPane == null)
				return;

            if (copyrightSize == null) {
                int w = JMap.this.getWidth();
                int h = copyrightPane.getHeight();

                copyrightPane.setSize(w,h);
            }

			HtmlPaneFactory.alignComponent(copyrightPane, this.component, copyrightLocation);
		}

	}

	/**
	 * inner class used for listening to layer list events
	 * */
	class LayerListListener implements LayerListEventListener {
        public void layerAdded(LayerEvent e) {
            Layer addedLayer = e.getChangedLayer();
            int index = e.getLayerIndex();
            internalAddLayer(addedLayer, index);
        }

        public void multipleLayersAdded(LayerEvent e) {
            Map<Integer, Layer> layerMap = e.getChangedLayers();
            for (Layer layer : layerMap.values()) {
                internalAddLayer(layer);
            }
        }

        public void layerRemoved(LayerEvent e) {
            Layer removedLayer = e.getChangedLayer();
            int index = e.getLayerIndex();
            onLayerRemoved(removedLayer, index);
        }

        public void multipleLayersRemoved(LayerEvent e) {
            // Index keys are sorted ascending and walked from the last element down, so the
            // highest index is removed first. Removing a lower index first would shift every later
            // layer down by one, and the later native removals would then point at the wrong slot.
            Map<Integer, Layer> layerMapIndexDescending = e.getChangedLayers();
            Set<Integer> indexes = layerMapIndexDescending.keySet();
            Integer[] indexArray = indexes.toArray(new Integer[indexes.size()]);

            Arrays.sort(indexArray);

            // The loop stops when i reaches -1. An empty map does nothing, because i starts at -1.
            for (int i = indexArray.length - 1; i != -1; i--) {
                int index = indexArray[i];
                Layer layer = layerMapIndexDescending.get(index);
                onLayerRemoved(layer, index);
            }
        }
	}

    /**
     * inner class used for listening to progress events
     * */
    public class LayerProgressEventListener implements ProgressEventListener {

        public void progress(ProgressEvent progressEvent) {
            handleLayerStreamProgressEvent(progressEvent);
        }
    }


	/**
	 * AnimationMode is a flag that is used to indicate whether the navigation operations (zoom, pan, etc) should be
	 * animated or updated instantly.
	 */
	public enum AnimationMode {
		/**
		 * use this to Animate the operation
		 */
		ANIMATE,
		/**
		 * use this to update the map instantly .
		 */
		NONE
	}

	private AnimationMode animationMode = AnimationMode.ANIMATE;
	private float animationDuration = .5f;

	/**
	 * sets the time in seconds for animations.
	 *
	 * @param duration
	 *            sets the time in seconds for animations to complete: e.g. .5 will yield half second animations .
	 * */
	public void setAnimationDuration(float duration) {
		this.animationDuration = duration;
	}

	/**
	 * returns the time in seconds for animations.
	 * */
	public float getAnimationDuration() {
		return animationDuration;
	}

	/**
	 * returns whether animation is on or off.
	 *
	 * @see AnimationMode
	 */
	public AnimationMode getAnimationMode() {
		return animationMode;
	}

	/**
	 * sets whether animation is on or off.
	 *
	 * @param animationMode
	 *            - pass either {@link AnimationMode#ANIMATE}to turn on, or {@link AnimationMode#NONE} to turn off.
	 * @see AnimationMode
	 */
	public void setAnimationMode(AnimationMode animationMode) {
		this.animationMode = animationMode;
	}

   private boolean keyboardEnabled = true;

	private static final long serialVersionUID = 1L;

	/**
	 * keys for action map
	 */
	public static final String zoomInAction = "zoomInAction";
	public static final String zoomOutAction = "zoomOutAction";
	public static final String panLeftAction = "panLeftAction";
	public static final String panRightAction = "panRightAction";
	public static final String panUpAction = "panUpAction";
	public static final String panDownAction = "panDownAction";

	/**
	 * zoomOutAction is an action that is triggered if a user presses CTRL+'-' to perform ZoomOut operation . use
	 * setKeyboardEnabled(false) to disable this action
	 * */
    public class ZoomOutAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (keyboardEnabled) {
                // Keyboard zoom is centred on the middle of the component in screen pixels.
                com.esri.core.geometry.Point mapPt = new com.esri.core.geometry.Point(JMap.this.getWidth() / 2,
                        JMap.this.getHeight() / 2);
                if (mapPt != null) {
                    JMap.this.zoomAtPoint(mapPt, false, animationMode);
                }
            }
        }

	}

	/**
	 * zoomInAction is an action that is triggered if a user presses CTRL+'+' to perform ZoomIn operation . use
	 * setKeyboardEnabled(false) to disable this action
	 * */
    public class ZoomInAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (keyboardEnabled) {
                com.esri.core.geometry.Point mapPt = new com.esri.core.geometry.Point(JMap.this.getWidth() / 2,
                        JMap.this.getHeight() / 2);
                if (mapPt != null) {
                    JMap.this.zoomAtPoint(mapPt, true, animationMode);
                }
            }
        }

	}

	/**
	 * PanRightAction is an action that is triggered if a user presses the right arrow key to perform PanRight operation
	 * . use setKeyboardEnabled(false) to disable this action
	 * */
    public class PanRightAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            // Each arrow key pans by a quarter of the viewport. On an 800 px wide map, that is 200
            // px.
            if (keyboardEnabled)
                panMapBy((int) -(JMap.this.getWidth() * .25), 0);
        }

	}

	/**
	 * PanLeftAction is an action that is triggered if a user presses the left arrow key to perform PanLeft operation .
	 * use setKeyboardEnabled(false) to disable this action
	 * */
    public class PanLeftAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (keyboardEnabled)
                panMapBy((int) (JMap.this.getWidth() * .25), 0);
        }

	}

	/**
	 * PanDownAction is an action that is triggered if a user presses the down arrow key to perform PanDown operation .
	 * use setKeyboardEnabled(false) to disable this action
	 * */
    public class PanDownAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (keyboardEnabled)
                panMapBy(0, (int) -(JMap.this.getHeight() * .25));
        }

	}

	/**
	 * PanUpAction is an action that is triggered if a user presses the up arrow key to perform PanUp operation . use
	 * setKeyboardEnabled(false) to disable this action
	 * */
    public class PanUpAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (keyboardEnabled)
                panMapBy(0, (int) (JMap.this.getHeight() * .25));
        }

	}

	/**
	 * The MouseWheelZoomDirection specifies whether the mousewheel moving forward zooms in or moving backward zooms in
	 */
	public enum MouseWheelZoomDirection {

		/**
		 * moving mousewheel forward zooms in.
		 */
		FORWARD_ZOOM_IN,

		/**
		 * moving mousewheel forward zooms out.
		 */
		FORWARD_ZOOM_OUT
	}

	/**
	 * Private class for Mouse Wheel Handler
	 */
    class MouseWheelHandler implements MouseWheelListener {

        public void mouseWheelMoved(MouseWheelEvent e) {
            onMouseWheel(e);
        }

	}

	/**
	 * MouseDragAdapter
	 */
    class MouseDragHandler extends MouseMotionAdapter {

        public void mouseDragged(MouseEvent e) {
            onMouseDrag(e);
        }

	}

	/**
	 * In order to install keyboard listeners we muse register key bindings to the input and action map.
	 */

	private void registerKeyBindings() {
		InputMap imap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The bindings fire on key release and apply whenever the window has focus.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK, true), zoomInAction);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK, true), zoomOutAction);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, true), panLeftAction);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, true), panRightAction);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true), panUpAction);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true), panDownAction);

		ActionMap amap = getActionMap();
		amap.put(zoomInAction, new ZoomInAction());
		amap.put(zoomOutAction, new ZoomOutAction());
		amap.put(panLeftAction, new PanLeftAction());
		amap.put(panRightAction, new PanRightAction());
		amap.put(panUpAction, new PanUpAction());
		amap.put(panDownAction, new PanDownAction());
	}

	/**
	 * MouseHandler <br/>
	 * The Mouse listener is used to trigger the following events:
	 * <ul>
	 * <li>MouseDrag - used for panning the map</li>
	 * <li>MouseWheel - used for zooming in / out</li>
	 * <li>double click - used for zoom in / zoom out</li>
	 * </ul>
	 */
    class MouseHandler extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            onMouseClicked(e);
        }

        public void mousePressed(MouseEvent e) {
            onMousePressed(e);
        }

        public void mouseReleased(MouseEvent e) {
            onMouseReleased(e);
        }

	}

	/**
	 * getScale returns the scale of the map.
	 *
	 * @return map scale.
	 */
	public double getScale() {
		return nativeGetMapScale(nativeMapHandle);
	}

	/**
	 * setScale sets the scale of the map.
	 *
	 * @param scale
	 *            - desired map scale.
	 */
	public void setScale(double scale) {
		// Zero and negative scales are rejected before any native call.
		if (scale <= 0)
			throw new RuntimeException("Scale value should be greater than zero");

		lastExtent = getExtent();
		nativeSetMapScale(nativeMapHandle, scale);
	}

	/*
	 * Map information
	 */
	SpatialReference spatialReference = null;
	private TimeExtent timeInterval;
	private AnimationMode layerAnimationMode = System.getProperty("com.esri.map.layer.animate.fade", "true")
			.toLowerCase().equals("true") ? AnimationMode.ANIMATE
					: AnimationMode.NONE;
	private boolean drawBufferDirect = System.getProperty("com.esri.map.drawBufferDirect", "true").toLowerCase()
			.equals("true");

	/*
	 * Drawing
	 */
	boolean renderRequested = false;

	protected void requestRender() {
		renderRequested = true;
		repaint();
		SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // The extent event fires only once animation has finished and the extent has
                // actually changed. A null lastExtent, as set during a drag, suppresses it.
                if (lastExtent != null && !JMap.this.nativeGetIsAnimating(nativeMapHandle)) {
                    Envelope endExtent = getExtent();
                    if (!lastExtent.equals(endExtent)) {
                        lastExtent = endExtent;
						fireMapExtentChanged();
					}
				}
			}
		});

	}

	/*
	 * Map extents
	 */
	Envelope lastExtent = null;

	/*
	 * Map readiness and related callbacks
	 */

	/**
	 * Informs a MapView that a given spatial reference is complete and valid
	 */
	public void spatialReferenceInitialized() {
		mapReady = true;
		SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                fireMapReady();
            }
		});

	}

	/*
	 * LayerList and layers
	 */
	long nativeMapHandle = 0;
	LayerList layers = null;

	/**
	 * Add a layer to this map.
	 *
	 * @param layer
	 *            - the layer to add.
	 */
	protected void internalAddLayer(Layer layer) {
		internalAddLayer(layer, -1);
	}

	/**
	 *
	 * private class for listening to layers for whether they are initialised or not
	 *
	 */
    class LayerInitializeListener implements LayerInitializeCompleteListener {
        @Override
        public void layerInitializeComplete(LayerInitializeCompleteEvent e) {
            Layer layer = e.getLayer();
            if (layer.getStatus() == Layer.LayerStatus.ERRORED)
				return;// just return if layer is not initialised successfully

			// The listener is detached only after a successful initialization, so an errored layer
			// keeps it.
			layer.removeLayerInitializeCompleteListener(this);

			if (layer instanceof ArcGISTiledMapServiceLayer) {
				ArcGISTiledMapServiceLayer tiledLayer = (ArcGISTiledMapServiceLayer) layer;
				SpatialReference layerSpatialRef = tiledLayer.getDefaultSpatialReference();
				// A compatibility failure is raised only when the map already has a spatial
				// reference. Throwing here leaves the listener already removed.
				if (getSpatialReference() != null) {
					if (isSpatialReferenceCompatible(layerSpatialRef) == false)
						throw new RuntimeException("Tiled layer has different spatial reference from the map.");
				}

			}
			// After each layer is initialized, the minimum native resolution follows the lowest
			// resolution in the list.
			resolutionList.addFromLayer(layer);
			if (!resolutionList.isEmpty()) {
				Double minRes = resolutionList.lowest();
				if (minRes != null)
					nativeSetMinResolution(nativeMapHandle, minRes.doubleValue());
			}

			if (layer instanceof ArcGISFeatureLayer) {
				((ArcGISFeatureLayer) layer).startlisteningToMapEvents(JMap.this);
			}

			if (layer instanceof DynamicLayer) {
				DynamicLayer iLayer = (DynamicLayer) layer;
                iLayer.startlisteningToMapEvents(JMap.this);
            }

            if (layer instanceof WmsDynamicMapServiceLayer) {
                WmsDynamicMapServiceLayer iLayer = (WmsDynamicMapServiceLayer) layer;
                iLayer.startlisteningToMapEvents(JMap.this);
            }

            if (layer instanceof BingMapsLayer) {
                addLogo(((BingMapsLayer) layer).getLogoOverlay());
            }

            if (layer instanceof OpenStreetMapLayer) {
                addLogo(((OpenStreetMapLayer) layer).getLogoInfo());
            }

            refreshCopyright();
        }
	}

	/**
	 * Refreshes the collated copyright string that will be displayed on the Map.
	 */
	public synchronized void refreshCopyright() {

		StringBuilder cp = new StringBuilder();
		boolean firstAppend = false;
		int cpTotalHeight = 0;

		if (showingCopyright) {

			// collate all the copyright strings belonging to the layer
			for (Layer layer : getLayers()) {
				if (layer.isShowingCopyright() && layer.getCopyrightText() != null
						&& !layer.getCopyrightText().isEmpty()) {

					// The separator goes in before every entry except the first.
					if (firstAppend)
						cp.append("<br>");

					cp.append(layer.getCopyrightText());
					firstAppend = true;
					cpTotalHeight += 30;
				}
			}
		}

		// remove any existing copyright panel
		if (copyrightPane != null)
			remove(copyrightPane);

		String cpStr = cp.toString();
		if (cpStr.isEmpty())
			copyrightPane = null;
		else {

            copyrightPane = HtmlPaneFactory.createHtmlPane(cpStr, JMap.this, copyrightLocation, new Dimension(getWidth(), cpTotalHeight));
            add(copyrightPane);
		}
	}

	/**
	 * Refreshes MapTip handler with the latest collection of Layer objects that contain a MapTip.
	 */
	public synchronized void refreshMapTips() {

		if (mapTipHandler != null) {
			removeMouseMotionListener(mapTipHandler);
			removeMouseListener(mapTipHandler);
			mapTipHandler.disable();
			mapTipHandler = null;
		}

		// Work from the top-most layer
		ListIterator<Layer> layerListIterator = getLayers().listIterator(getLayers().size());
		while (layerListIterator.hasPrevious()) {
			Layer layer = layerListIterator.previous();

			if (layer instanceof GraphicsLayer) {
				GraphicsLayer gLayer = (GraphicsLayer) layer;
				if (gLayer.getMapTip() != null) {

					if (mapTipHandler == null) {

						// Only create the MapTip handler instance when required.
						mapTipHandler = new MapTipPopup(this);
						addMouseListener(mapTipHandler);
						addMouseMotionListener(mapTipHandler);
					}
					mapTipHandler.addLayer(gLayer);
				}
			}
		}
	}

	protected void internalAddLayer(Layer layer, int index) {
		layer.setMap(this);
        layer.addLayerInitializeCompleteListener(new LayerInitializeListener());

        layer.addProgressEventListener(layerProgressListener);

        // Initialization is started only for a layer that is neither ready nor errored.
        if (!layer.isReady() && layer.getStatus() != Layer.LayerStatus.ERRORED) {
            layer.initializeAsync();
        }

		if (layer instanceof TimeAwareLayer)
			((TimeAwareLayer) layer).setTimeInterval(timeInterval);

		// A layer is attached natively only when both handles exist. An index of -1 is passed
		// as-is for appending.
		if (nativeMapHandle != 0 && layer.getLayerHandle() != 0)
			this.nativeMapAddLayer(nativeMapHandle, layer.getLayerHandle(), index);

	}

	/*
	 * create GL context that can be shared among different maps
	 */
	Runnable glInitRunnable = new Runnable() {
        public void run() {
			// The profiles are set up first: JOGL 2.0-rc11 picks its OpenGL thread when Threading is
			// first used, and only takes the AWT event thread once the profiles have found AWT.
			GLProfile.initSingleton();
			// The return value is discarded; only the side effect of the call is relied on.
			Threading.isOpenGLThread();

			glDrawableFactory = GLDrawableFactory.getFactory(GLProfile.getGL2ES2());

			glCapabilities = new GLCapabilities(GLProfile.getGL2ES2());
			glCapabilities.setAlphaBits(8);

			// Without pbuffer support, no shared context can be made and construction fails.
			if (!glDrawableFactory.canCreateGLPbuffer(null)) {
				throw new RuntimeException("OpenGL Error: " + "This may be caused by the OpenGL "
						+ "drivers not being version 2.1 or higher. Note "
						+ "that remote desktop is not supported.");
			}
			// Dummy small pbuffer whose context is shared with the map buffers
			glContextBuffer = glDrawableFactory.createGLPbuffer(null, glCapabilities, null, 1, 1, null);
			// The context is made current once and released immediately, which forces it into
			// existence before any map buffer shares it.
			glContextBuffer.getContext().makeCurrent();

			glContextBuffer.getContext().release();

		}
	};

	/**
	 * Constructs an instance of JMap with no value for map SpatialReference.
	 *
	 * @see #JMap(SpatialReference, Envelope)
	 */
	public JMap() {

		// At design time no native map, listeners or logo are created. An unlicensed runtime still
		// loads the logo, but layers stays null.
		if (!Beans.isDesignTime()) {
			if (ArcGISRuntime.isLicensed()) {

				// initialize the native map that's given a pointer back to this object so the callbacks can be called
				// properly.
				ArcGISRuntime.RenderEngine renderEngine = ArcGISRuntime.getRenderEngine();
				// The map is created at size 0x0; the real size is supplied later by resizeBuffers
				// through setBounds.
				nativeMapHandle = nativeCreateMap(this, 0, 0,
						Toolkit.getDefaultToolkit().getScreenResolution(),
						renderEngine == ArcGISRuntime.RenderEngine.OpenGL);

				if (renderEngine == ArcGISRuntime.RenderEngine.OpenGL) {

					// create the context
					glInitRunnable.run();
				}

				// to handle Copyright display when the size of the map changes
				addComponentListener(new CopyrightResizeListener(this));

				addMouseListener(new MouseHandler());
				addMouseMotionListener(new MouseDragHandler());
				addMouseWheelListener(new MouseWheelHandler());

				// install the key bindings
				setFocusable(true);
				registerKeyBindings();

				// start listening on the LayerList
				setLayers(new LayerList());

			}

			try {
				// Load the Esri Logo
				ClassLoader classLoader = getClass().getClassLoader();
                // The class is loaded through its class loader so that the logo resource path
                // resolves relative to this package.
                Class<?> cls = classLoader.loadClass("com.esri.map.JMap");
				esriLogo = new LogoOverlay(ImageIO.read(cls.getResource("resources/esri_64x32.png")),
						LogoLocation.BOTTOM_RIGHT);
				logos.add(esriLogo);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Constructs an instance of JMap with an option to set map SpatialReference explicitly.
	 *
	 * @see #JMap()
	 */
	public JMap(SpatialReference spatialReference, Envelope initialExtent) {
		// This needs a licensed runtime, because layers must be non-null. The spatialReference and
		// initialExtent arguments must also be non-null.
		this();
		setSpatialReferenceInternal(spatialReference, initialExtent);
	}

	/**
	 * Finalization goes through the same release path as dispose.
	 */
	protected void finalize() {
		releaseNativeMap();
	}

	/**
	 * The dispose() method should be called when the lifetime of the map is over. If not then memory leaks will occur.
	 */
	public void dispose() {
		releaseNativeMap();
	}

	private void releaseNativeMap() {

		if (popupDialog != null) {
			popupDialog.close();
			popupDialog = null;
		}

		SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                fireMapDispose();
            }
        });

		if (nativeMapHandle != 0) {
			/*
			 * clean up
			 */
			while (!layers.isEmpty()) {
				Layer layer = layers.remove(0);
				layer.recycle();
			}

			// With OpenGL, nothing more to release if no GL context has been created yet
			if (ArcGISRuntime.getRenderEngine() == ArcGISRuntime.RenderEngine.OpenGL && glBuffer == null
					&& glContextBuffer == null) {
				return;
			}

			if (ArcGISRuntime.getRenderEngine() == ArcGISRuntime.RenderEngine.DirectX) {
				nativeReleaseMap(nativeMapHandle);
			} else {

				// The native release happens with the map's GL context current, on the OpenGL
				// thread.
				Runnable r = new Runnable() {

                    public void run() {
                        GLContext ctx = glBuffer != null ? glBuffer.getContext() : glContextBuffer.getContext();
                        ctx.makeCurrent();
                        nativeReleaseMap(nativeMapHandle);
                        ctx.release();
					}
				};

				if (Threading.isOpenGLThread()) {
					r.run();
				} else {
					Threading.invokeOnOpenGLThread(true, r);
				}
			}

			if (glBuffer != null) {
				glBuffer.destroy();
			}

			if (glContextBuffer != null) {
				glContextBuffer.destroy();
				glContextBuffer = null;
			}

			/*
			 * finish up clean up
			 */
			// finally mark the native map as released; a render the layers' removal asked for is
			// dropped with it, so the repaint below draws no map into the destroyed buffer
			nativeMapHandle = 0;
			renderRequested = false;

			if (copyrightPane != null) {
				remove(copyrightPane);
			}

			// if there is an image, clear it and repaint here
			if (offscreenImage != null) {
				Graphics2D bufferGraphics = (Graphics2D) offscreenImage.getGraphics();
				bufferGraphics.setBackground(getBackground());
				bufferGraphics.clearRect(0, 0, getWidth(), getHeight());
				bufferGraphics.dispose();
				repaint();
			}
		}
	}

	boolean glReady = false;

	private GLPbuffer glBuffer = null;
	private GLPbuffer glContextBuffer = null;

	Runnable resizeBuffersRunnable =
			new Runnable() {

                public void run() {

					int width = getWidth();
					int height = getHeight();

					if (glBuffer != null) {
						// The pbuffer is recreated when the width or the height changed.
						if (glBuffer.getWidth() != width || glBuffer.getHeight() != height) {

							glBuffer.destroy();

							// On Linux the proxy surface's device is closed explicitly after the
							// buffer is destroyed.
							if (ArcGISRuntime.isLinux()) {
								NativeSurface surface = glBuffer.getNativeSurface();

								if (surface instanceof ProxySurface) {
									((ProxySurface) surface).getGraphicsConfiguration().getScreen().getDevice()
											.close();
								}
							}

							glBuffer = null;
						}
					}

					// The pbuffer shares its context with glContextBuffer, so glInitRunnable must
					// have run first; dispose drops it. A zero-sized component gets no buffer.
					if (glContextBuffer != null && glBuffer == null && (width > 0 && height > 0)) {

						// Shared Context
						glBuffer = glDrawableFactory.createGLPbuffer(null,
								glCapabilities,
								null,
								width,
								height,
								glContextBuffer.getContext());
					}
				}
			};

	/**
	 *
	 * private method for resizing the buffer according preferred size of the map
	 */
	private void resizeBuffers() {
		int width = getWidth();
		int height = getHeight();

		if (ArcGISRuntime.getRenderEngine() == ArcGISRuntime.RenderEngine.OpenGL) {

			if (Threading.isOpenGLThread()) {
				resizeBuffersRunnable.run();
			} else {
				Threading.invokeOnOpenGLThread(true, resizeBuffersRunnable);
			}
		}

		// A zero-sized component keeps the previous image and never informs the native map of the
		// size.
		if (width > 0 && height > 0) {

			offscreenImage = GraphicsEnvironment
					.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice()
					.getDefaultConfiguration()
					.createCompatibleImage(width, height, Transparency.TRANSLUCENT);

			WritableRaster raster = offscreenImage.getRaster();
			// This assumes the compatible image is backed by ints. pixelBuffer is then the image's
			// own pixel storage, which the native draw writes into directly.
			DataBufferInt dataBufferInt = (DataBufferInt) raster.getDataBuffer();
			pixelBuffer = dataBufferInt.getData();

			// The extent is captured before the resize, so requestRender can later compare it
			// against the new extent and report a change.
			lastExtent = getExtent();

			nativeSetMapSize(nativeMapHandle, width, height);
		}

	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		Rectangle rectCur = getBounds();
		super.setBounds(x, y, width, height);
		Rectangle rectNew = getBounds();

		if (Beans.isDesignTime())
			return;

		// Work runs only when the bounds actually changed. Design-time instances skip it.
		if (!rectNew.equals(rectCur)) {
			updatePageCount();
			resizeBuffers();

			getOverlayManager().setOverlayBounds(0, 0, this.getWidth(), this.getHeight());

			if (layers.size() == 0)
				return;
		}
	}

	Runnable renderRunnable =
			new Runnable() {

                public void run() {
					glBuffer.getContext().makeCurrent();
					nativeDrawMapDirectToBuffer(nativeMapHandle, getWidth(), getHeight(), pixelBuffer);
					glBuffer.getContext().release();

				}
			};

	@Override
	public void paintComponent(Graphics g) {
		// if nothing set yet, don't draw - or wrong size
		if (!this.isVisible() || getWidth() == 0 || getHeight() == 0)
			return;

		long time = System.nanoTime();

		int width = getWidth();
		int height = getHeight();

		Graphics2D g2 = (Graphics2D) g.create();

		// clear background
		g2.setBackground(getBackground());
		g2.clearRect(0, 0, width, height);

		// The flag is read and cleared before drawing, so a render requested during native drawing
		// is kept for the repaint it schedules.
		boolean render = renderRequested;

		if (render) {
			renderRequested = false;

			if (ArcGISRuntime.getRenderEngine() == ArcGISRuntime.RenderEngine.DirectX) {
				nativeDrawMapDirectToBuffer(nativeMapHandle, getWidth(), getHeight(), pixelBuffer);
			} else {
				if (Threading.isOpenGLThread()) {
					renderRunnable.run();
				} else {
					// Off the OpenGL thread the render is handed over and waited for, so the image
					// drawn below holds the new frame.
					Threading.invokeOnOpenGLThread(true, renderRunnable);
				}
			}
		}

		g2.drawImage(offscreenImage, 0, 0, null);

		if (showFPS) {

			time = System.nanoTime() - time;
			float ms = (float) (time / 1e6d);

			g2.setColor(Color.red);
			g2.setFont(g.getFont().deriveFont(50.0f));
			g2.drawString(ms + "", 0, 50);

		}

		for (LogoOverlay logoOverlay : logos) {
			if (logoOverlay != null) {

				// draw the logo after the map image so that it appears above the map.
				logoOverlay.drawLogo(g2);
			}
		}

		if (copyrightPane != null) {
			// The translation is not undone, but g2 is a copy that is disposed right after.
			g2.translate(copyrightPane.getLocation().x, copyrightPane.getLocation().y);
			copyrightPane.paintComponents(g2);
		}
		g2.dispose();
	}

	/**
	 * Zoom map at point.
	 *
	 * @param point
	 *            - screen location about which to zoom.
	 * @param zoomIn
	 *            - pass true to zoom in, otherwise zoom out.
	 * @param animationMode
	 *            - the animation mode of the zoom.
	 */
	private void zoomAtPoint(com.esri.core.geometry.Point point, boolean zoomIn, AnimationMode animationMode) {
		if (zoomIn) {
	        Double resolution = null;
	        if (this.zoomSnapEnabled && !resolutionList.isEmpty()) {
	          	double currResolution = getResolution();

	          	// This is an exact double comparison against the snapped level. When the map
	          	// already sits on the highest level, zooming in stops here.
	          	if (currResolution == resolutionList.highest())
	          		return;
	          	
				Double higher = null;
				synchronized (resolutionList.getSyncObject()) {
					higher = resolutionList.higher(currResolution);
				}
				// When no level lies above the current one, the zoom goes to the highest level
				// instead of returning.
				if (higher == null) {
					higher = resolutionList.highest();
				}
				resolution = higher;
	          		          		          			
				if (resolution != null) {

					zoomAt(resolution.doubleValue(), (float) point.getX(), (float) point.getY());

	        		if (animationMode == AnimationMode.ANIMATE) {}
	        	}	
	          
	        } else {
	            // Halving the resolution zooms in by 2x. With a resolution of 4 the target becomes
	            // 2.
	            zoomAt(getResolution() / 2.0, (float) point.getX(), (float) point.getY());
	            if (animationMode == AnimationMode.ANIMATE) {
	            }
	        }
	      
	    } else {
	        Double resolution = null;
	        if (this.zoomSnapEnabled && !resolutionList.isEmpty()) {
	          	double currResolution = getResolution();

	          	// When the map sits exactly on the lowest level, zooming out does nothing.
	          	if (currResolution == resolutionList.lowest())
	          		return;

				Double lower = null;
				synchronized (resolutionList.getSyncObject()) {
					lower = resolutionList.lower(currResolution);
				}
				if (lower == null) {
					lower = resolutionList.lowest();
				}
				resolution = lower;
	          		          		          			
				if (resolution != null) {

					zoomAt(resolution.doubleValue(), (float) point.getX(), (float) point.getY());

	        		if (animationMode == AnimationMode.ANIMATE) {}
	        	}	
	          
	        } else {
	        	// Dividing by 0.5 doubles the resolution, so the map zooms out. With a resolution
	        	// of 4 the target becomes 8.
	        	zoomAt(getResolution() / 0.5, (float) point.getX(), (float) point.getY());
	        	if (animationMode == AnimationMode.ANIMATE) {
	        	}
	        }	        
	    }
	}

	/**
	 * 
	 * @param zoom
	 *            - target resolution in map units per pixel.
	 */
	private void zoomAt(double zoom, float x, float y) {

        zoomMapTo(zoom, x, y, false);

	}

	/**
	 * ZoomMapTo zooms the map to the specified resolution.
	 *
	 * @param resolution
	 *            {double} Map units per pixel (useful for snapping to level of detail zoom scales).
	 * @param x
	 * @param y
	 * @param useResolution
	 *            {bool} Flag which is true when zooming to a specific snapped resolution.
	 */
    private void zoomMapTo(double resolution, float x, float y, boolean useResolution) {

		double newResolution = resolution;
		final double minResolution = nativeGetMinResolution(nativeMapHandle);
		final double maxResolution = nativeGetMaxResolution(nativeMapHandle);
		// The native minimum resolution acts as an upper bound here and the maximum as a lower
		// bound, so the clamp caps at min and floors at max. Swapping the two comparisons would
		// reverse the zoom limits.
		if (newResolution > minResolution) {
            newResolution = minResolution;
        }

		if (newResolution < maxResolution) {
            newResolution = maxResolution;
        }

		lastExtent = getExtent();

		// Desktop: zooming to a specific resolution
		if (useResolution) {

            nativeZoomMapToResolution(nativeMapHandle, newResolution, x, y, animationMode == AnimationMode.ANIMATE,
                    animationDuration);
        }
		// Desktop: zooming to a specific zoomFactor
		else {
			// The native zoom takes a factor relative to the current resolution rather than a
			// target value. Going from 10 to a clamped 5 gives a factor of 2.
			final double zoomFactor = this.getResolution() / newResolution;
			nativeZoomMap(nativeMapHandle, zoomFactor, x, y, animationMode == AnimationMode.ANIMATE, animationDuration);

		}

	}

	/**
	 *
	 * @param point
	 *            -- screen point about which to zoom
	 * @param resolution
	 *            -- resolution expressed in map units per pixel
	 * @param animationMode
	 *            -- the animation mode of the zoom.
	 */
	private void zoomAtPointToResolution(com.esri.core.geometry.Point point, double resolution,
			AnimationMode animationMode) {
		zoomAtPointResolutionSnapped(point, resolution, animationMode, false);
	}

	/**
	 *
	 * @param point
	 *            -- screen point about which to zoom
	 * @param resolution
	 *            -- resolution expressed in map units per pixel
	 * @param animationMode
	 *            -- the animation mode of the zoom.
	 * @param useResolution
	 *            -- flag that specifies whether to zoom to the resolution or by a factor.
	 */
    private void zoomAtPointResolutionSnapped(com.esri.core.geometry.Point point, double resolution,
            AnimationMode animationMode, boolean useResolution) {

		Double mapResolution = null;
		Double target = resolution;		
		if (this.zoomSnapEnabled && !resolutionList.isEmpty()) {

			if (resolutionList.contains(Double.valueOf(resolution)))
				mapResolution = target;

			else {

				Double higher = null;
				Double lower = null;
				synchronized (resolutionList.getSyncObject()) {
					higher = resolutionList.higher(target);
					lower = resolutionList.lower(target);
				}
				if (higher == null) {
					higher = resolutionList.highest();
				}
				if (lower == null) {
					lower = resolutionList.lowest();
				}

				// Each distance is signed, not absolute. The higher neighbour is picked unless
				// lower - target < target - higher. With lower=2, target=3 and higher=5, d1=-1 and
				// d2=-2, so the higher neighbour (5) is chosen.
				Double d1 = lower - target;
				Double d2 = target - higher;

				if (d1 < d2)
					mapResolution = lower;
				else
					mapResolution = higher;
			}

			if (mapResolution != null)
				zoomMapTo(mapResolution, (float) point.getX(), (float) point.getY(), useResolution);

		}

		else { // no zoom snap enabled

			zoomMapTo(resolution, (float) point.getX(), (float) point.getY(), useResolution);
		}

	}

	/**
	 * panMapBy pans the map by the specified number of pixels.
	 *
	 * @param dx
	 *            - horizontal pan amount in screen pixels.
	 * @param dy
	 *            - vertical pan amount in screen pixels.
	 */
	private void panMapBy(final float dx, final float dy) {
		SwingUtilities.invokeLater(new Runnable() {

            public void run() {
				lastExtent = getExtent();

                nativePanMap(nativeMapHandle, dx, dy, animationMode == AnimationMode.ANIMATE, animationDuration);

			}
		});

	}

	/**
	 * Pan the map to center about geometry.
	 *
	 * @param geometry
	 *            - location to center on. Must be same spatial reference as map.
	 */
	public void panTo(Geometry geometry) {
		Envelope newExtent = null;
		if (geometry instanceof Envelope)
			newExtent = (Envelope) geometry;
		else {
			newExtent = new Envelope();
			geometry.queryEnvelope(newExtent);
		}

		com.esri.core.geometry.Point geoCenter = newExtent.getCenter();

		lastExtent = getExtent();
		nativePanTo(nativeMapHandle, geoCenter.getX(), geoCenter.getY(), animationMode == AnimationMode.ANIMATE,
				animationDuration);

	}

	/**
	 * panToleranceEnabled is a boolean that defines whether a pan operation should only be performed when the contraint
	 * defined by PanTolerance has been met
	 */
	private boolean panToleranceEnabled = false;

	/**
	 * panTolerance in in pixels that defines the threshold for which a drag operation should result in a pan.
	 */
	private int panTolerance = 5;

	/**
	 * sets whether a pan operation occurs only when the panTolerance has been met.
	 *
	 * @param panToleranceEnabled
	 *            - pass true to enable, false otherwise.
	 */
	public void setPanToleranceEnabled(boolean panToleranceEnabled) {
		this.panToleranceEnabled = panToleranceEnabled;
	}

	/**
	 * sets the pan tolerance value; specifies distance in pixels prior to executing the pan.
	 *
	 * @param panTolerance
	 *            - integer tolerance value in pixels.
	 */
	public void setPanTolerance(int panTolerance) {
		this.panTolerance = panTolerance;
	}

	/**
	 * returns whether a pan operation occurs only when the panTolerance has been met.
	 *
	 * @return true/false
	 */
	public boolean isPanToleranceEnabled() {
		return panToleranceEnabled;
	}

	/**
	 * returns panTolerance value in pixels.
	 *
	 * @return int
	 */
	public int getPanTolerance() {
		return panTolerance;
	}

	long lastFrameTime;

	double savedX;
	double savedY;

	Point dragPoint;

    /**
     * Manage dragging of the map.
     *
     * @param e
     */
    void onMouseDrag(MouseEvent e) {

        // The extent is cleared while dragging, so requestRender fires no extent event until the
        // mouse is released.
        lastExtent = null;//extent is invalidated when dragging
        final Point currentMousePoint = e.getPoint();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dragPoint != null) {
                    double deltaX = currentMousePoint.getX() - dragPoint.getX();
                    double deltaY = currentMousePoint.getY() - dragPoint.getY();

                    // When tolerance is enabled, a move smaller than panTolerance on both axes is
                    // ignored and does not move dragPoint, so small moves add up until they pass
                    // the threshold.
                    if (panToleranceEnabled && Math.abs(deltaX) < panTolerance && Math.abs(deltaY) < panTolerance) {
                        return;
                    } else {

                        dragPoint = currentMousePoint;

                        panning = true;

                        // The drag pan is never animated, so the map follows the cursor
                        // immediately.
                        nativePanMap(nativeMapHandle, (float) deltaX, (float) deltaY, false, 0);
                    }
                }
            }
        });
    }

    /**
     * Manage panning here
     *
     * @param e
     */
    void onMouseReleased(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
            // Exactly one extent-changed event fires for each completed drag.
            if (panning) {
                panning = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fireMapExtentChanged();
                    }
                });
            }

            panStartX = 0;
            panStartY = 0;

            dragPoint = null;
        }
    }

	int panStartX;
	int panStartY;
	boolean panning;

	/**
	 * Manage mouse clicked here
	 *
	 * @param e
	 */
    void onMouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
            final Point mapPt = e.getPoint();

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    zoomAtPoint(new com.esri.core.geometry.Point(mapPt.getX(), mapPt.getY()), true, animationMode);
                }
            });
        }
    }

	/**
	 * Manage mouse pressed here
	 *
	 * @param event
	 */
	void onMousePressed(MouseEvent event) {
		if (event.getButton() == MouseEvent.BUTTON1) {
			dragPoint = event.getPoint();
		}
	}

	long lastWheelTime = 0;

	/**
	 * Manage mouse wheel events here by zooming based on the rotation number
	 *
	 * @param e
	 */
    void onMouseWheel(MouseWheelEvent e) {
        // Ignore wheel events arriving within 200 ms of the last handled one
        if ((e.getWhen() - lastWheelTime) > 200) {

            int rotation = e.getWheelRotation();
            final int r = rotation;
            final Point point = e.getPoint();

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A negative rotation means the wheel moved forward. FORWARD_ZOOM_IN then
                    // zooms in, and the opposite direction inverts both cases.
                    if (r < 0) {
                        zoomAtPoint(new com.esri.core.geometry.Point(point.getX(), point.getY()),
                                wheelZoomDirection == MouseWheelZoomDirection.FORWARD_ZOOM_IN, animationMode);
                    } else if (r > 0) {
                        zoomAtPoint(new com.esri.core.geometry.Point(point.getX(), point.getY()),
                                wheelZoomDirection != MouseWheelZoomDirection.FORWARD_ZOOM_IN, animationMode);
                    }

                }
            });

            lastWheelTime = e.getWhen();
        }
    }

	/*
	 * private variables
	 */
	private boolean mapReady = false;
	private MouseWheelZoomDirection wheelZoomDirection = MouseWheelZoomDirection.FORWARD_ZOOM_IN;
	private LayerProgressEventListener layerProgressListener = new LayerProgressEventListener();

	/**
	 * checks whether the given spatial reference is compatible with the map's spatial reference
	 */
	boolean isSpatialReferenceCompatible(SpatialReference layerSpatialRef) {
		return spatialReferencesMatch(layerSpatialRef, spatialReference, false);
	}

	/**
	 * 
	 * private method to check whether the spatial references do match
	 */
	private boolean spatialReferencesMatch(SpatialReference spatialRef1, SpatialReference spatialRef2,
			boolean considerNull) {
		// When exactly one reference is null, the result is the caller's considerNull flag. If
		// both are null, the next branch dereferences them.
		if (spatialRef1 == null && spatialRef2 != null || spatialRef1 != null && spatialRef2 == null) {
			return considerNull;
		} else if (spatialRef1.getID() == spatialRef2.getID()) {
			return true;
		}

		// A positive ID on either side decides the match by ID. The three listed IDs count as
		// equivalent to one another. If both IDs are positive and differ, any other pair does not
		// match.
		if ((spatialRef1.getID() > 0) || (spatialRef2.getID() > 0)) {
			if (spatialRef1.getID() == spatialRef2.getID())
				return true;
			// Web mercator auxiliary sphere is treated as a equivalent
			else if ((spatialRef1.getID() == 102113 || spatialRef1.getID() == 102100 || spatialRef1.getID() == 3857)
					&& (spatialRef2.getID() == 102113 || spatialRef2.getID() == 102100 || spatialRef2.getID() == 3857))
				return true;
			else if (spatialRef1.getID() > 0 && spatialRef2.getID() > 0)
				return false;
		}
		// When no ID decided the match, the comparison falls back to the text, ignoring case. If
		// either text is null, both must be the same reference and have equal IDs.
		if (spatialRef2.getText() != null && spatialRef1.getText() != null)
			return spatialRef1.getText().equalsIgnoreCase(spatialRef2.getText());
		else
			return spatialRef1.getText() == spatialRef2.getText()
					&& spatialRef1.getID() == spatialRef2.getID();
	}

	/**
	 *
	 * returns true if the layer is a tiled layer whose default spatial reference id differs from the map's
	 */
	protected boolean spatialRefsAreEqual(Layer lyr) {
		// This returns true only for a tiled layer whose default ID differs from the map's, which
		// is the reverse of what the name suggests. spatialReference must be non-null here.
		return lyr instanceof ArcGISTiledMapServiceLayer
				&& lyr.getDefaultSpatialReference().getID() != spatialReference.getID();
	}

	/**
	 * private method to check the whether the layer is valid or not
	 */
	private boolean isValidLayer(Layer layer) {
		boolean result = true;

		if (layer instanceof GraphicsLayer) {
			result = false;
		} else if (layer.getDefaultSpatialReference() == null) {
			result = false;
		}

		if (result == false) {
			if (layers.size() > 0 && layer == layers.get(0)) {
				throw new RuntimeException(
						"First layer in map cannot be a graphics layer and must have a valid spatial reference");
			}
		}

		return result;
	}

	/**
	 * private method to check the wheter the map is ready or not
	 * */
	private boolean isMapReady() {
		return mapReady;
	}

	/**
	 * returns whether the map is ready.
	 */
	public boolean isReady() {
		return isMapReady();
	}

	private void onLayerRemoved(Layer layer, int index) {

		if (layer instanceof ArcGISFeatureLayer) {
			((ArcGISFeatureLayer) layer).stopListeningToMapEvents(this);
		}

		if (layer instanceof DynamicLayer) {
			DynamicLayer iLayer = (DynamicLayer) layer;
            iLayer.stopListeningToMapEvents(this);
        }

        if (layer instanceof WmsDynamicMapServiceLayer) {
            WmsDynamicMapServiceLayer iLayer = (WmsDynamicMapServiceLayer) layer;
            iLayer.stopListeningToMapEvents(this);
        }

        if (layer instanceof BingMapsLayer) {
            removeLogo(((BingMapsLayer) layer).getLogoOverlay());
        }

        layer.removeProgressEventListener(layerProgressListener);

        // This null check comes after the layer has already been dereferenced above.
        if (layer != null) {
            layer.setMap(null);
        }
        // Native removal runs only for a real index. Logos from OpenStreetMap layers are not
        // removed here.
        if (nativeMapHandle != 0 && index > -1) {
            this.nativeMapRemoveLayerAtIndex(nativeMapHandle, layer.getLayerHandle(), index);
        }

        refreshMapTips();
        refreshCopyright();

		// clear resolution levels if layer list is empty
		if (layers.isEmpty()) {
			resolutionList.clear();
		}
	}

	/**
	 * Zooms the map to geometry.
	 *
	 * @param geometry
	 *            - geometry to center on.
	 * */
	public void zoomTo(Geometry geometry) {
		zoomToGeometryWithMode(geometry, animationMode);
	}

	/**
	 * private method to zoomTo the geometry with the given animation mode
	 *
	 * @param geometry
	 * @param animationMode
	 */
	void zoomToGeometryWithMode(Geometry geometry, AnimationMode animationMode) {
		centerOn(geometry);
		Envelope envelope = null;
		if (geometry instanceof Envelope)
			envelope = (Envelope) geometry;
		else {
			envelope = new Envelope();
			geometry.queryEnvelope(envelope);
		}

		// Note: the envelope should be the same spatial reference as the map
		com.esri.core.geometry.Point screenCenter = toScreenPoint(envelope.getCenter());

        double ratio = getExtent().getWidth() / envelope.getWidth();

        zoomAtPointToResolution(screenCenter, getResolution() / ratio, animationMode);

	}

	/**
	 * 
	 * @param scale
	 *            - scale to set the map.
	 * @exception RuntimeException if <code>scale</code> value is not greater than zero.
	 */
	public void zoomToScale(double scale) {
		zoomToScaleInternal(scale, animationMode);
	}

	/**
	 * private method for zoomToScaleInternal
	 *
	 * @param scale
	 * @param animationMode
	 */
	void zoomToScaleInternal(double scale, AnimationMode animationMode) {
		com.esri.core.geometry.Point center = getExtent().getCenter();

		zoomToScaleAt(scale, center, animationMode);
	}

	/**
	 * zoomToScale sets the map scale adjusted so that the viewpoint mapPoint location is unmoved.
	 *
	 * @param scale
	 * @param mapPoint
	 * @exception RuntimeException if <code>scale</code> value is not greater than zero.
	 */
	public void zoomToScale(double scale, com.esri.core.geometry.Point mapPoint) {
		zoomToScaleAt(scale, mapPoint, animationMode);
	}

	/**
	 * private method for zoomToScale
	 *
	 * @param scale
	 * @param mapPoint
	 * @param animationMode
	 * @exception RuntimeException if <code>scale</code> value is not greater than zero.
	 */
	void zoomToScaleAt(double scale, com.esri.core.geometry.Point mapPoint, AnimationMode animationMode) {
		if (scale <= 0)
			throw new RuntimeException("Scale value should be greater than zero");

		lastExtent = getExtent();

		double xPos = mapPoint.getX();
		double yPos = mapPoint.getY();
		this.nativeZoomToScale(nativeMapHandle, scale, xPos, yPos, animationMode == AnimationMode.ANIMATE,
				getAnimationDuration());
	}

	/**
	 * Zooms the map to a specified resolution.
	 *
	 * @param resolution
	 *            - resolution to set the map.
	 */
	public void zoomToResolution(double resolution) {
		zoomToResolutionInternal(resolution, animationMode);
	}

	/**
	 * private method for getting the extent center and zooming to resolution
	 *
	 * @param resolution
	 * @param animationMode
	 */
	void zoomToResolutionInternal(double resolution, AnimationMode animationMode) {
		com.esri.core.geometry.Point center = getExtent().getCenter();
		zoomToResolutionAt(resolution, center, animationMode);
	}

	/**
	 * Zooms the map to a specified resolution.
	 *
	 * @param resolution
	 *            - resolution to set the map.
	 * @param mapPoint
	 *            - Map coordinate about which to scale the map.
	 */
	public void zoomToResolution(double resolution, com.esri.core.geometry.Point mapPoint) {
		zoomToResolutionAt(resolution, mapPoint, animationMode);
	}

	/**
	 * private method for zooming to resolution
	 *
	 * @param resolution
	 * @param mapPoint
	 * @param animationMode
	 */
	void zoomToResolutionAt(double resolution, com.esri.core.geometry.Point mapPoint, AnimationMode animationMode) {
		com.esri.core.geometry.Point resoMapPointOnScreen;

		centerOn(mapPoint);

		resoMapPointOnScreen = toScreenPoint(mapPoint);

		zoomAtPointResolutionSnapped(resoMapPointOnScreen, resolution, animationMode, true);
	}

	/**
	 * Zooms the map to a provided factor from the current resolution.
	 *
	 * @param factor
	 *            - Factor by which to zoom.
	 */
	public void zoom(double factor) {
		zoomByFactorInternal(factor, animationMode);
	}

	/**
	 * private method for zooming to current extent by a factor
	 *
	 * @param factor
	 * @param animationMode
	 */
	void zoomByFactorInternal(double factor, AnimationMode animationMode) {
		com.esri.core.geometry.Point center = getExtent().getCenter();
		zoomByFactorAt(factor, center, animationMode);
	}

	/**
	 * Zooms the map to a provided factor from the current resolution, about the provided map coordinate.
	 *
	 * @param factor
	 *            - Factor by which to zoom.
	 * @param mapPoint
	 *            - Map coordinate about which to zoom the map.
	 */
	public void zoom(double factor, com.esri.core.geometry.Point mapPoint) {
		zoomByFactorAt(factor, mapPoint, animationMode);
	}

	/**
	 * private method for zoomByFactorAt to zoomByFactor
	 *
	 * @param factor
	 * @param mapPoint
	 * @param animationMode
	 */
	void zoomByFactorAt(double factor, com.esri.core.geometry.Point mapPoint, AnimationMode animationMode) {
		com.esri.core.geometry.Point factorMapPointOnScreen;

		factorMapPointOnScreen = toScreenPoint(mapPoint);

		double resolution = getResolution() * factor;

		this.zoomAtPointToResolution(factorMapPointOnScreen, resolution, animationMode);
	}

	/**
	 * returns the mouse wheel direction. The actual direction (upward) depends on the operating system settings.
	 *
	 * @return wheelZoomDirection
	 */
	public MouseWheelZoomDirection getMouseWheelZoomDirection() {
		return wheelZoomDirection;
	}

	/**
	 * sets the mouse wheel direction.
	 *
	 * @param mouseWheelDirection
	 *            - the direction that the mouse wheel will zoom.
	 */
	public void setMouseWheelZoomDirection(MouseWheelZoomDirection mouseWheelDirection) {
		wheelZoomDirection = mouseWheelDirection;
	}

	/**
	 * returns the Map's spatial reference.
	 *
	 * @return SpatialReference object.
	 */
	public SpatialReference getSpatialReference() {

		// The reference is read lazily from the native map and cached, trying the numeric ID first
		// and then the text.
		if (spatialReference == null && nativeMapHandle != 0) {
			// nativeMapGetSpatialReference returns an array of length 2.
			// index 0 indicate WKID (well known id), e.g. 4326
			// index 1 indicates WKT (well known text)
			String refs[] = nativeMapGetSpatialReference(nativeMapHandle);
			if (refs != null && refs.length == 2) {
				// Try to get using WK id first
				if (refs[0] != null) {
					try {
						// Convert string to integer ID
						int refId = Integer.parseInt(refs[0]);

						// An ID of 0 or below, or one that is not a number, falls through to the
						// text form.
						if (refId > 0) {
							spatialReference = SpatialReference.create(refId);
							return spatialReference;
						}
					} catch (NumberFormatException ex) {
						// ignore exception, we'll try another method next
					}
				}

				// if no reference set yet, then try WKT
				if (refs[1] != null && refs[1].length() > 0) {

					spatialReference = SpatialReference.create(refs[1]);

				}
			}
		}

		return spatialReference;
	}

	/**
	 * private method for spatialacreference setter
	 *
	 * @param spatialReference
	 * @param initialExtent
	 */
	private void setSpatialReferenceInternal(SpatialReference spatialReference, Envelope initialExtent) {
		// The spatial reference can be changed only on a map with no layers. A null
		// spatialReference also fails when getID is called.
		if (!layers.isEmpty())
			throw new IllegalArgumentException("Cannot change spatial reference of map containing layers");
		if (spatialReference == null) {
			mapReady = false;
		}
		this.spatialReference = spatialReference;
		this.nativeSetSpatialReference(nativeMapHandle, spatialReference.getID(), spatialReference.getText(),
				initialExtent.getXMin(), initialExtent.getYMin(), initialExtent.getXMax(), initialExtent.getYMax());
	}

	/**
	 * returns the current map resolution calculated from the pixel size(s) of the current map extents. This is not the
	 * level of detail scale if there is one and it is not likely to be a "nice" round number.
	 *
	 * @return resolution in map units per pixel.
	 */
	public double getResolution() {
		if (nativeMapHandle != 0)
			return nativeGetResolution(nativeMapHandle);
		else
			return 0.;
	}

	/**
	 * returns the Map's units.
	 *
	 * @return MapUnits. Units are parsed from the Map's spatial reference object.
	 */
	public String getMapUnits() {
		String mapUnits = null;

		SpatialReference sref = this.getSpatialReference();

		if (sref != null)
			mapUnits = sref.getUnit().getDisplayName();

		return mapUnits;
	}

	/**
	 * returns the Map's current extent.
	 *
	 * @return Envelope object.
	 */
	public Envelope getExtent() {
		// Before the map is ready, the result is always an empty envelope, and the native map is
		// not queried.
		if (isMapReady()) {
			double ext[] = nativeGetMapExtent(nativeMapHandle);
			if (ext != null)
				return new Envelope(ext[0], ext[1], ext[2], ext[3]);
		} else {
			return new Envelope();
		}
		return new Envelope();
	}

	/**
	 * sets the Map's extent.
	 *
	 * @param geometry
	 *            - geometry that represents the new extent for the Map. The geometry must be the same SpatialReference
	 *            as the Map. The envelope of the geometry is used.
	 */
	public void setExtent(Geometry geometry) {
		// pre-cond
		if (geometry == null || geometry.isEmpty())
			return;

		if (nativeMapHandle != 0) {
			// Note: the envelope should be the same spatial reference as the
			// map
			Envelope envelope;

			lastExtent = getExtent();

			// Before the map is ready, the geometry only sets the maximum extent, and only if its
			// width and height are positive.
			if (!isMapReady()) {
				envelope = new Envelope();
				geometry.queryEnvelope(envelope);
				if (!envelope.isEmpty() && envelope.getWidth() > 0 && envelope.getHeight() > 0)
					nativeSetMapMaxExtent(nativeMapHandle, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
							envelope.getYMax());
			} else {
				envelope = new Envelope();
				geometry.queryEnvelope(envelope);
				nativeSetMapExtent(nativeMapHandle, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
						envelope.getYMax());
			}
		}
	}

	/**
	 * private method to set Map anchor and resolution.
	 *
	 * @param anchor
	 *
	 */
	void setMapAnchorAndResolution(com.esri.core.geometry.Point anchor, double resolution) {
		if (nativeMapHandle != 0) {
			if (isMapReady()) {
				lastExtent = getExtent();

				nativeSetMapAnchor(nativeMapHandle, anchor.getX(), anchor.getY());
				nativeSetResolution(this.nativeMapHandle, resolution);
			}
		}
	}

	/**
	 * The full extent available for the map.
	 *
	 * @return Envelope object.
	 */
	public Envelope getFullExtent() {
		if (isMapReady()) {
			double ext[] = nativeGetMapMaxExtent(nativeMapHandle);
			return new Envelope(ext[0], ext[1], ext[2], ext[3]);
		} else
			return new Envelope();
	}

	boolean fullExtentSet = false;

	double savedResolution = 0.0;

	private MapOverlayManager overlayManager;

	private MapEventListener mapEventListener;

	private ProgressEventListener progressEventListener;

	/**
	 * The full extent to which this map can be set.
	 *
	 * @param envelope
	 *            - extent to which the map can be set.
	 */
	public void setFullExtent(Envelope envelope) {
		lastExtent = getExtent();
		this.nativeSetMapExtent(nativeMapHandle, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
				envelope.getYMax());
		this.nativeSetMapMaxExtent(nativeMapHandle, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
				envelope.getYMax());
		// The current resolution, after fitting the envelope, becomes the coarsest allowed zoom.
		this.nativeSetMinResolution(nativeMapHandle, getResolution());
		fullExtentSet = true;
		savedResolution = getResolution();
	}

	/**
	 * gets the time interval of the map.
	 *
	 * @return interval for the map. {@link TimeExtent}
	 */
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}

	/**
	 * sets the time interval for the map and its time aware layers.
	 *
	 * @param timeInterval
	 *            - time interval to set. {@link TimeExtent}
	 */
	public void setTimeInterval(TimeExtent timeInterval) {
		this.timeInterval = timeInterval;

		for (Layer layer : layers) {
			if (layer instanceof TimeAwareLayer)
				((TimeAwareLayer) layer).setTimeInterval(timeInterval);
		}

	}

	/**
	 * Translates given point from display coordinates to map coordinates.
	 *
	 * @param screenX
	 *            - The x location of the screen point.
	 * @param screenY
	 *            - The y location of the screen point.
	 * @return Map point that represents given screen point. Map point is defined in the same units and coordinate
	 *         system as the map. If map failed to convert the given screen point, the map point will be empty.
	 */
	public com.esri.core.geometry.Point toMapPoint(int screenX, int screenY) {
		com.esri.core.geometry.Point result = new com.esri.core.geometry.Point();

		double mapPoint[] = nativeDisplayToMap(nativeMapHandle, screenX, screenY);
		if (mapPoint != null)
			result.setXY(mapPoint[0], mapPoint[1]);

		return result;
	}

	/**
	 * Converts a Point in mapunits to a Point in screen units.
	 *
	 * @param mapPoint
	 *            The space location to be transformed.
	 * @return Map point converted to display coordinates.
	 */
	public com.esri.core.geometry.Point toScreenPoint(com.esri.core.geometry.Point mapPoint) {

		com.esri.core.geometry.Point result = new com.esri.core.geometry.Point();

        float screenPoint[] = nativeMapToDisplay(nativeMapHandle, mapPoint.getX(), mapPoint.getY());

        if (screenPoint != null) {
			result.setXY(screenPoint[0], screenPoint[1]);
		}

		return result;
	}

	/**
	 * private method to set Map anchor
	 */
	private void setMapAnchor(com.esri.core.geometry.Point anchor) {
		if (isMapReady()) {
			lastExtent = getExtent();

			nativeSetMapAnchor(nativeMapHandle, anchor.getX(), anchor.getY());
		}
	}

	/**
	 * containsLayer method is used to check wheter a layer exists in this Map.
	 *
	 * @param layer
	 *            the layer to look for.
	 * @return boolean value
	 */
	public boolean containsLayer(Layer layer) {
		return layers.contains(layer);
	}

	/**
	 * Adds the specified MapOverlay to this map. The MapOverlay is added on top of all the existing
	 * MapOverlay(s).
	 *
	 * @param mapOverlay
	 *            The MapOverlay to be added to this map.
	 * @see #insertMapOverlay(int, MapOverlay)
	 */
	public void addMapOverlay(MapOverlay mapOverlay) {
		getOverlayManager().addOverlay(mapOverlay);
	}

	/**
	 * Retrieves the MapOverlay(s) associated with this map.
	 *
	 * @return A java.util.List containing the MapOverlay(s) currently associated with this map.
	 * @see #addMapOverlay(MapOverlay)
	 */
	public List<MapOverlay> getMapOverlays() {
		return getOverlayManager().getOverlays();
	}

	/**
	 * Inserts the specified MapOverlay at the specified position in this map.
	 *
	 * @param index
	 *            the index at which the specified MapOverlay is to be added.
	 * @param mapOverlay
	 *            the MapOverlay to be added to this map.
	 * @see #addMapOverlay(MapOverlay)
	 * @see #removeMapOverlay(int)
	 */
	public void insertMapOverlay(int index, MapOverlay mapOverlay) {
		getOverlayManager().insertOverlay(index, mapOverlay);
	}

	/**
	 * Removes the specified MapOverlay from this map.
	 *
	 * @param overlay
	 *            The MapOverlay to be removed from this map.
	 * @see #removeMapOverlay(int)
	 * @see #insertMapOverlay(int, MapOverlay)
	 */
	public void removeMapOverlay(MapOverlay overlay) {
		getOverlayManager().removeOverlay(overlay);
	}

	/**
	 * Removes the MapOverlay at the specified position.
	 *
	 * @param index
	 *            The index of the MapOverlay to be removed.
	 * @see #removeMapOverlay(MapOverlay)
	 * @see #insertMapOverlay(int, MapOverlay)
	 */
	public void removeMapOverlay(int index) {
		getOverlayManager().removeOverlayAt(index);
	}

	/**
	 * private method to get overlayManager
	 */
	private MapOverlayManager getOverlayManager() {
		if (overlayManager == null)
			overlayManager = new MapOverlayManager(this);
		return overlayManager;
	}

	/**
	 * setKeyboardEnabled to disable/enable keyboard input
	 *
	 * @param keyboardEnabled
	 *            - pass true to enable keyboard, false otherwise.
	 */
	public void setKeyboardEnabled(boolean keyboardEnabled) {
		this.keyboardEnabled = keyboardEnabled;
	}

	/**
	 * isKeyboardEnabled will return the current keyboard input state (enabled/disabled).
	 *
	 * @return true/false
	 */
	public boolean isKeyboardEnabled() {
		return keyboardEnabled;
	}

	/**
	 * Adds specified MapEventListener to the map. Adding duplicate listeners results in multiple event calls.
	 *
	 * @param mapEventListener
	 *            - the MapEventListener to add.
	 */
	public synchronized void addMapEventListener(MapEventListener mapEventListener) {

		// A listener added after the map is ready gets mapReady at once, synchronously, on the
		// calling thread.
		if (isMapReady()) {
			MapEvent event = new MapEvent(this, MapEvent.MAPEVENT_READY);
			mapEventListener.mapReady(event);
		}

		// Adding the same listener twice results in duplicate event calls.
		this.mapEventListener = MapEventMulticaster.add(this.mapEventListener, mapEventListener);
	}

	/**
	 * Removes specified MapEventListener from the map.
	 *
	 * @param mapEventListener
	 *            - the MapEventListener to remove.
	 */
	public synchronized void removeMapEventListener(MapEventListener mapEventListener) {
		this.mapEventListener = MapEventMulticaster.remove(this.mapEventListener, mapEventListener);
	}

	/**
	 * calls mapReady method of MapEventListener
	 */
	private void fireMapReady() {
		if (mapEventListener != null) {

			MapEvent event = new MapEvent(this, MapEvent.MAPEVENT_READY);
			mapEventListener.mapReady(event);
		}
	}

	/**
	 * private method for firing mapDispose event.
	 */
	private void fireMapDispose() {
		if (mapEventListener != null) {

			MapEvent event = new MapEvent(this, MapEvent.MAPEVENT_DISPOSE);
			mapEventListener.mapDispose(event);
		}
	}

	/**
	 * sends the mapExtentChanged event
	 */
	private void fireMapExtentChanged() {
		if (mapEventListener != null) {

			MapEvent event = new MapEvent(this, MapEvent.MAPEVENT_EXTENT_CHANGED);
			mapEventListener.mapExtentChanged(event);
		}
	}

	/**
	 * Adds specified ProgressEventListener to the map.
	 *
	 * @param listener
	 *            - the ProgressEventListener to add.
	 */
	public synchronized void addProgressEventListener(ProgressEventListener listener) {
		this.progressEventListener = ProgressEventMulticaster.add(this.progressEventListener, listener);
	}

	/**
	 * Removes specified ProgressEventListener from the map.
	 *
	 * @param listener
	 *            - the ProgressEventListener to remove.
	 */
	public synchronized void removeProgressEventListener(ProgressEventListener listener) {
		this.progressEventListener = ProgressEventMulticaster.remove(this.progressEventListener, listener);
	}

	/**
	 * calls the progress callback of ProgressEventListeners
	 */
	private void fireProgress(int percentComplete) {
		if (progressEventListener != null) {
			progressEventListener.progress(new ProgressEvent(this, ProgressEvent.PROGRESSEVENT_PROGRESS, percentComplete));
		}
	}

	protected void handleLayerStreamProgressEvent(ProgressEvent progressEvent) {

		int totalLayerProgress = 0;

		for (Layer layer : layers)
			totalLayerProgress += layer.getProgress();

		// The total is integer-averaged over the layers. A 50% and a 75% layer give 62. An empty
		// layer list would divide by zero.
		fireProgress(totalLayerProgress / getLayers().size());
	}

	/**
	 * private method for converting from distance to pixel
	 *
	 * @param distance
	 * @param atYCoord
	 * @return pixel value
	 */
	private double distanceToPixels(double distance, double atYCoord) {
		double dMeters = 0.;

		Unit units = getSpatialReference().getUnit();
		Unit.UnitType unitType = units.getUnitType();

		if (unitType == Unit.UnitType.LINEAR)
			dMeters = distance * units.getConversionFactor(Unit.create(9001));
		else if (unitType == Unit.UnitType.ANGULAR) {
			// Angular units are converted to the 9102 unit and then multiplied by about 111200
			// metres per unit. The cos is applied to atYCoord converted to radians, as in
			// pixelsToDistance.
			dMeters = Unit.convertUnits(distance, units, Unit.create(9102)) * 111200.*Math.cos(Math.toRadians(atYCoord));
		}

		// The screen DPI times 39.37 inches per metre gives pixels per metre. At 96 DPI, 1 m comes
		// to about 3780 px.
		return Math.abs(Toolkit.getDefaultToolkit().getScreenResolution() * 39.37 * dMeters);
	}

	/**
	 * private method for converting from pixels to distance
	 *
	 * @param pixels
	 * @param atYCoord
	 * @return distance value
	 */
	private double pixelsToDistance(double pixels, double atYCoord) {

		double pixelsPerWorldUnit = 0.;

		Unit units = getSpatialReference().getUnit();
		Unit.UnitType unitType = units.getUnitType();

		if (unitType == Unit.UnitType.LINEAR)
			pixelsPerWorldUnit = units.getConversionFactor(Unit.create(9001))
					* Toolkit.getDefaultToolkit().getScreenResolution() * 39.37;
		else if (unitType == Unit.UnitType.ANGULAR) {
			// pixels per degree * degrees to meters
			pixelsPerWorldUnit = (111200. * Math.cos(Math.toRadians(atYCoord)))
					* (Toolkit.getDefaultToolkit().getScreenResolution() * 39.37)
					* (units.getConversionFactor(Unit.create(9102)));
		}

		// At ±90 degrees of latitude the cos term reaches 0, so this divides by zero. A unit type
		// that is neither linear nor angular also leaves the divisor at 0.
		return Math.abs(pixels / pixelsPerWorldUnit);
	}

	/**
	 * private method for centering on the geometry
	 *
	 * @param geometry
	 */
	private void centerOn(Geometry geometry) {
		panTo(geometry);
	}

	/**
	 * rotates the map by the specified number of degrees about the current center.
	 *
	 * @param degrees
	 *            - amount in degrees to rotate.
	 */
	public void setRotation(double degrees) {
		if (nativeMapHandle != 0) {
			lastExtent = getExtent();

			nativeRotateMap(nativeMapHandle, degrees, animationMode == AnimationMode.ANIMATE, animationDuration);
		}
	}

	/**
	 * rotates the map by the specified number of degrees about the specified anchor point.
	 *
	 * @param degrees
	 *            - amount in degrees to rotate.
	 * @param anchorX
	 *            - x pixel location of the anchor point.
	 * @param anchorY
	 *            - y pixel location of the anchor point.
	 */
	public void setRotation(double degrees, float anchorX, float anchorY) {
		lastExtent = getExtent();

		nativeRotateMapAt(nativeMapHandle, degrees, anchorX, anchorY, animationMode == AnimationMode.ANIMATE,
				animationDuration);
	}

	/**
	 * returns the current rotation in degrees. 0 indicates north up.
	 *
	 * @return rotation in degrees
	 */
	public double getRotation() {
		if (nativeMapHandle != 0) {
			return nativeGetOrientation(nativeMapHandle);
		} else
			return Double.NaN;
	}

	AnimationMode getLayerAnimationMode() {
		return layerAnimationMode;
	}

	void setLayerAnimationMode(AnimationMode layerAnimationMode) {
		this.layerAnimationMode = layerAnimationMode;
	}

	/*
	 * Resolutions and Zoom snap
	 */
	private boolean zoomSnapEnabled = false;

	ResolutionList resolutionList = new ResolutionList();

	private LayerListListener layerListListener = new LayerListListener();

	/**
	 * returns the ResolutionList object associated with this map.
	 *
	 * @return Resolution List associated with this map.
	 */
	public ResolutionList getResolutionList() {
		return resolutionList;
	}

	/**
	 * sets whether zoom snapping enabled.
	 *
	 * @param zoomSnapEnabled
	 *            - pass true if should be enabled, false otherwise.
	 */
	public void setZoomSnapEnabled(boolean zoomSnapEnabled) {
		this.zoomSnapEnabled = zoomSnapEnabled;
	}

	/**
	 * returns whether zoom snapping enabled.
	 *
	 * @return - true if zoom snapping enabled, false otherwise.
	 */
	public boolean isZoomSnapEnabled() {
		return zoomSnapEnabled;
	}

	/*
	 * private members
	 */
	private BufferedImage offscreenImage;
	private DataBuffer dataBuffer;
	private int pixelBuffer[];

	/*
	 * need to keep copies of these around for recreating pbuffer when grows
	 */
	private GLCapabilities glCapabilities;
	private GLDrawableFactory glDrawableFactory;

	private boolean hidingNoDataTiles = true;

	/**
	 * returns whether 'No data' raster is hidden in the outer regions of the layer's image that fall outside the
	 * valid coordinates of the raster. By default, this API returns true.
	 *
	 * @return - true if 'No data' tiles are hidden, false otherwise.
	 */
	public boolean isHidingNoDataTiles() {
		return hidingNoDataTiles;
	}

	/**
	 * sets whether 'No data' raster should be hidden outside the valid regions of the layer. Must be called before
	 * the map has a valid spatial reference.
	 *
	 * @param hidingNoDataTiles
	 *            - pass true to ignore displaying 'no data' raster, false otherwise.
	 */
	public void setHidingNoDataTiles(boolean hidingNoDataTiles) {
		if (!isMapReady()) {
			this.hidingNoDataTiles = hidingNoDataTiles;
		} else {
			throw new RuntimeException(
					"Showing or hiding of 'no data' tiles should be "
							+ "configured before the map has a valid spatial reference");
		}
	}

	/**
	 * returns the list of layers. May be empty.
	 *
	 * @return layerList.
	 *
	 * @see LayerList
	 */
	public LayerList getLayers() {
		return layers;
	}

	/**
	 * sets the list of layers. Removes current layers first.
	 *
	 * @param layers
	 *            - {@link LayerList} object to set on the map.
	 */
	public void setLayers(LayerList layers) {
		// The old list is cleared while still listened to, so its layers go through removal before
		// the listener is detached.
		if (this.layers != null) {
			this.layers.clear();
			this.layers.removeLayerListEventListener(layerListListener);
		}

		this.layers = layers;

		if (this.layers != null) {
			this.layers.addLayerListEventListener(layerListListener);
			for (Layer layer : this.layers) {
				internalAddLayer(layer);
			}
		}
	}

	/**
	 * private method for returning native map handle.
	 *
	 * @return handle - private handle to native map.
	 */
	long getNativeHandle() {
		return nativeMapHandle;
	}

	private Grid grid = null;

	/**
	 * returns the Grid object of this map, created on first use.
	 *
	 * @return grid.
	 */
	public Grid getGrid() {
		if (grid == null)
			grid = new Grid(this);
		return grid;
	}

	/**
	 * Generates a thumbnail image of a symbol.
	 *
	 * @param symbol
	 *            - symbol to be rendered.
	 * @param geometry
	 *            - the represenative geometry for the symbol.
	 * @param width
	 *            - desired width of the symbol in pixels
	 * @param height
	 *            - desired height of the symbol in pixels.
	 * @param backgroundColor
	 *            - desired background color.
	 * @return the image of the symbol. It is null if the map is disposed or symbol or geometry is null.
	 */
	BufferedImage createSymbolImage(final Symbol symbol, final Geometry geometry, final int width, final int height,
			final Color backgroundColor) {
		BufferedImage thumbNailImage = null;
		// The result is null when the map is disposed or when symbol or geometry is null. Under
		// OpenGL off its thread, the pixels are filled asynchronously.
		if (nativeMapHandle != 0 && symbol != null && geometry != null) {
			thumbNailImage = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice()
					.getDefaultConfiguration()
					.createCompatibleImage(width, height, Transparency.TRANSLUCENT);

			try {
				final int[] pixels = ((DataBufferInt) thumbNailImage.getRaster().getDataBuffer()).getData();
				if (ArcGISRuntime.getRenderEngine() == ArcGISRuntime.RenderEngine.DirectX) {
					nativeCreateGraphicImage(nativeMapHandle,
							symbol.toJson(),
							backgroundColor.getRGB(),
							width,
							height,
							pixels,
							GeometryEngine.geometryToEsriShape(geometry));
				} else {
					Runnable r = new Runnable() {

						public void run() {
							try {
								glBuffer.getContext().makeCurrent();
								JMap.this.nativeCreateGraphicImage(nativeMapHandle,
										symbol.toJson(),
										backgroundColor.getRGB(),
										width,
										height,
										pixels,
										GeometryEngine.geometryToEsriShape(geometry));
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new RuntimeException(ex);
							} finally {
								if (glBuffer.getContext().isCurrent()) {
									glBuffer.getContext().release();
								}
							}
						}
					};

					if (Threading.isOpenGLThread()) {
						r.run();
					} else {
						Threading.invokeOnOpenGLThread(true, r);
					}
				}

			} catch (Exception x) {
				System.err.println(java.lang.String.format("Can not create the swatch for the symbol.\n%s",
						x.getMessage()));
				throw new IllegalArgumentException(x);
			}
		}
		return thumbNailImage;
	}

	BufferedImage[] createSymbolImages(final Symbol[] symbols, final Geometry[] geometries, final int width,
			final int height,
			final Color backgroundColor) {
		BufferedImage[] thumbNailImages = new BufferedImage[0];
		// Mismatched or null arrays, or a disposed map, give an empty array rather than null.
		if (nativeMapHandle != 0 && symbols != null && geometries != null && symbols.length == geometries.length) {
			thumbNailImages = new BufferedImage[symbols.length];

			final GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice()
					.getDefaultConfiguration();
			final String[] symbolJsons = new String[symbols.length];
			final Object[] geometryShapes = new Object[symbols.length];
			final int[][] thumbNailImagesPixels = new int[symbols.length][];

			try {
				for (int i = 0; i < symbols.length; i++) {
					symbolJsons[i] = symbols[i].toJson();
					geometryShapes[i] = GeometryEngine.geometryToEsriShape(geometries[i]);
					thumbNailImages[i] = config.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
					thumbNailImagesPixels[i] = ((DataBufferInt) thumbNailImages[i].getRaster()
							.getDataBuffer())
							.getData();
				}

				if (ArcGISRuntime.getRenderEngine() == ArcGISRuntime.RenderEngine.DirectX) {
					nativeCreateGraphicImages(nativeMapHandle,
							symbolJsons.length,
							symbolJsons,
							geometryShapes,
							width,
							height,
							backgroundColor.getRGB(),
							thumbNailImagesPixels);
				} else {
					Runnable r = new Runnable() {

						public void run() {
							glBuffer.getContext().makeCurrent();
							try {
								nativeCreateGraphicImages(nativeMapHandle,
										symbolJsons.length,
										symbolJsons,
										geometryShapes,
										width,
										height,
										backgroundColor.getRGB(),
										thumbNailImagesPixels);
							} finally {
								glBuffer.getContext().release();
							}
						}
					};

					if (Threading.isOpenGLThread()) {
						r.run();
					} else {
						Threading.invokeOnOpenGLThread(true, r);
					}
				}
			} catch (Exception x) {
				System.err.println(java.lang.String.format("Can not create the swatch for the symbol.\n%s",
						x.getMessage()));
				throw new IllegalArgumentException(x);
			}
		}
		return thumbNailImages;
	}

	boolean wrapAroundEnabled = false;

	/**
	 * Sets whether the map wraps around. By default the feature is not enabled.
	 *
	 * @param enable
	 *            - pass true if you want to wrap around your map, false otherwise.
	 */
	public void setWrapAroundEnabled(boolean enable) {
		wrapAroundEnabled = enable;
		nativeEnableWrapAround(nativeMapHandle, wrapAroundEnabled);
	}

	/**
	 * check whether wrap around mode enabled or not
	 *
	 * @return true/false
	 */
	public boolean isWrapAroundEnabled() {
		if (isMapReady() == false) {
			return wrapAroundEnabled;
		}
		// Once the map is ready, the native state must agree with the local flag for this to
		// return true.
		return wrapAroundEnabled ? nativeIsWrapAroundEnabled(nativeMapHandle) : false;
	}

	private ArrayList<LogoOverlay> logos = new ArrayList<LogoOverlay>();
	private LogoOverlay esriLogo;

	/**
	 * corner of the map at which a logo is drawn.
	 *
	 */
    enum LogoLocation {
		BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT
	}

	/*
	 * The class represents a logo that is drawn on the map.
	 */
    class LogoOverlay {
		private BufferedImage image;
		private LogoLocation logoLocation;
		private int logoWidth;
		private int logoHeight;

		public LogoOverlay(BufferedImage image, LogoLocation logoLocation) {
			this.image = image;
			this.logoLocation = logoLocation;
			if (this.image != null) {
				this.logoWidth = image.getWidth();
				this.logoHeight = image.getHeight();
			}
		}

		public void drawLogo(Graphics g) {
			int posX = 0;
			int posY = 0;
			switch (logoLocation) {
			case BOTTOM_LEFT:
				posY = JMap.this.getHeight() - logoHeight;
				break;
			case BOTTOM_RIGHT:
				posX = JMap.this.getWidth() - logoWidth;
				posY = JMap.this.getHeight() - logoHeight;
				break;
			case TOP_RIGHT:
				posX = JMap.this.getWidth() - logoWidth;
				break;
			default:
				break;
			}
			g.drawImage(image, posX, posY, null);
		}

	}

	/**
	 * sets whether the Esri logo is displayed on the map.
	 *
	 * @param enable
	 *            - pass true if the Esri logo is to be shown, false otherwise. Default is true.
	 */
	public void setShowingEsriLogo(boolean enable) {
		// The logo is added only if missing, and removing it is idempotent.
		if (enable && !isShowingEsriLogo()) {
			logos.add(esriLogo);
			this.repaint();
		} else if (!enable) {
			logos.remove(esriLogo);
			this.repaint();
		}
	}

	/**
	 * returns whether the Esri logo is displayed on the map.
	 *
	 * @return true/false
	 */
	public boolean isShowingEsriLogo() {
		return logos.contains(esriLogo);
	}

	/**
	 * returns the amount of time specified in milliseconds before the mapTip popup appears, or -1 if no layer has a
	 * mapTip.
	 *
	 * @return mapTipDelay
	 */
	public int getMapTipDelay() {
		return mapTipHandler == null ? -1 : mapTipHandler.getDelay();
	}

	/**
	 * sets the amount of time specified in milliseconds before the mapTip popup appears.
	 *
	 * @param mapTipDelay
	 */
	public void setMapTipDelay(int mapTipDelay) {
		if (mapTipHandler != null)
			mapTipHandler.setDelay(mapTipDelay);
	}

	/**
	 * returns whether to show the copyright text on the Map.
	 *
	 * @return - true/false
	 */
	public boolean isShowingCopyright() {
		return showingCopyright;
	}

	/**
	 * sets whether to show the collated copyright text on the map.
	 *
	 * @param showingCopyright
	 *            - pass true to display the collated copyright strings of the layers, false otherwise.
	 */
	public void setShowingCopyright(boolean showingCopyright) {
		this.showingCopyright = showingCopyright;
		refreshCopyright();
		repaint();
	}

	/**
	 * returns the location of the copyright components displayed on the map.
	 *
	 * @return LocationOnMap
	 */
	public LocationOnMap getCopyrightLocation() {
		return copyrightLocation;
	}

	/**
	 * sets the location of the copyright components to be displayed on the map.
	 *
	 * @param copyrightLocation
	 *
	 */
	public void setCopyrightLocation(LocationOnMap copyrightLocation) {
		if (copyrightLocation == null)
			throw new IllegalArgumentException("Location should not be null.");
		this.copyrightLocation = copyrightLocation;
		repaint();
	}

	public synchronized void setCopyrightSize(int width, int height) {
		// Zero is rejected as well as negatives. Both sides must be at least 1.
		if ((width < 1) || (height < 1))
			throw new IllegalArgumentException("Width and height should not be negative.");

        if (copyrightPane != null) {
            this.copyrightSize = new Dimension(width, height);

            // The new pane is added before the old one is removed, and the requested size is kept
            // only when a pane already exists.
            JTextPane newPane = HtmlPaneFactory.createHtmlPane(copyrightPane.getText(), JMap.this, copyrightLocation, this.copyrightSize);
            add(newPane);
            remove(copyrightPane);
            copyrightPane = newPane;
        }

		repaint();
	}

	@Override
	public void paint(Graphics g) {
		if (Beans.isDesignTime())
			g.drawString(this.getClass().getName(), 0, 10);
		else
			super.paint(g);
	}

	void addLogo(LogoOverlay logo) {
		logos.add(logo);
		repaint();
	}

	void removeLogo(LogoOverlay logo) {
		logos.remove(logo);
		repaint();
	}

	/*
	 * print related
	 */

	int numberOfPages = 0;

	private PageFormat pageFormat;
	private int pagesAcross;
	private int pagesDown;
	private PopupDialog popupDialog;

    static {

        // initialize ArcGIS system if not at design time
        if (!Beans.isDesignTime()) {
            ArcGISRuntime.initialize();
        }

        // get the property to show or hide FPS
        String fps = System.getProperty("com.esri.map.showFPS");
        if (fps != null) {
            showFPS = fps.equalsIgnoreCase("true");
        }

    }

	@Override
	public int getNumberOfPages() {
		return numberOfPages;
	}

	private void updatePageCount() {
		if (pageFormat != null) {
			double ppi = Toolkit.getDefaultToolkit().getScreenResolution();
			// This converts screen pixels to 72-per-inch printer points. At 96 DPI, ppp is 0.75.
			double ppp = 72.0 / ppi;
			int pageW = (int) (this.getWidth() * ppp);
			int pageH = (int) (this.getHeight() * ppp);

			// The page count is rounded up, so a partial page still counts as a page. A 1000 px
			// wide map at 96 DPI is 750 pt, which across a 468 pt imageable width makes 2 pages.
			pagesAcross = (int) (Math.ceil(pageW / pageFormat.getImageableWidth()));
			pagesDown = (int) (Math.ceil(pageH / pageFormat.getImageableHeight()));
			numberOfPages = pagesAcross * pagesDown;

		} else {
			numberOfPages = 0;
			pagesAcross = 0;
			pagesDown = 0;
		}
	}

	public void setPageFormat(PageFormat format) {
		this.pageFormat = format;
		updatePageCount();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// Any negative index is passed through without a check.
		if (pageIndex >= getNumberOfPages())
			throw new IndexOutOfBoundsException();
		return pageFormat;
	}

	/*
	 * Prints the part of the map that falls on one page.
	 */
    class PagePrintable implements Printable {
        double originX = 0;
        double originY = 0;

        PagePrintable(double originX, double originY) {
            this.originX = originX;
            this.originY = originY;
        }

        public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
            Graphics2D g2 = (Graphics2D) g;
            // The shift to the page origin is applied in points, before the scale. Applying the
            // scale first would multiply the offset by ppp.
            g2.translate(-originX, -originY);
            double ppi = Toolkit.getDefaultToolkit().getScreenResolution();
            double ppp = 72.0 / ppi;
            g2.scale(ppp, ppp);

            printPage(g, pageFormat, pageIndex);

            return Printable.PAGE_EXISTS;
        }

    }

    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        if (pageIndex >= numberOfPages)
            throw new IndexOutOfBoundsException();

        // Pages are numbered row-major. With 2 pages across, index 3 is column 1, row 1.
        // pagesAcross must be non-zero here.
        double originX = ((pageIndex % pagesAcross)) * pageFormat.getImageableWidth();
        double originY = (pageIndex / pagesAcross) * pageFormat.getImageableHeight();

        return new PagePrintable(originX, originY);

    }

    private void printPage(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        Rectangle componentBounds = this.getBounds(null);
        g2.translate(-componentBounds.x, -componentBounds.y);
        // The double-buffered flag is saved before painting and put back afterwards.
        boolean wasBufferEnabled = isDoubleBuffered();
        paintComponent(g2);
        paintChildren(g2);
        setDoubleBuffered(wasBufferEnabled);
    }

	public MapPopup createPopup(JComponent[] popup, Graphic graphic, boolean col) {
		PopupDialog pd = null;

		if (popupDialog != null) {
			popupDialog.close();
			popupDialog = null;
		}

		popupDialog = new PopupDialog(this, popup, graphic);
		popupDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        popupDialog.pack();
        return popupDialog;
	}

	GLContext getGlContext() {
		return this.glBuffer.getContext();
	}

	// -- native methods
	native long nativeCreateMap(Object jmap, int mapw, int maph, int screen_dpi, boolean useOpenGL);

	native void nativeReleaseMap(long handle);

	native void nativeSetMapSize(long handle, int mapw, int maph);

	native void nativeSetMapScale(long handle, double scale);

	native double nativeGetMapScale(long handle);

	native void nativeSetMapAnchor(long handle, double x, double y);

	native double[] nativeGetMapMaxExtent(long handle);

	native void nativeSetMapMaxExtent(long handle, double xmin, double ymin, double xmax, double ymax);

	native double[] nativeGetMapExtent(long handle);

	native void nativeSetMapExtent(long handle, double xmin, double ymin, double xmax, double ymax);

	native void nativeDrawMap(long handle);

	native void nativeDrawMapDirectToBuffer(long handle, int width, int height, int[] pixelBuffer);

	native void nativeRotateMap(long handle, double deg, boolean animate, float duration);

	native void nativeRotateMapAt(long handle, double deg, float anchorX, float anchorY, boolean animate,
			float duration);

	native void nativePanMap(long handle, float dx, float dy, boolean animate, float duration);

	native void nativeZoomMap(long handle, double factor, float xPos, float yPos, boolean animate, float duration);

	native void nativeZoomMapToResolution(long handle, double factor, float xPos, float yPos, boolean animate,
			float duration);

	native double nativeGetResolution(long handle);

	native void nativeSetResolution(long handle, double resolution);

	native void nativeSetMaxResolution(long handle, double resolution);

	native double nativeGetMaxResolution(long handle);

	native void nativeSetMinResolution(long handle, double resolution);

	native double nativeGetMinResolution(long handle);

	native int nativeTest();

	native int nativeMapAddLayer(long handle, long layerHandle, int index);

	native void nativeMapRemoveLayerAtIndex(long handle, long layerHandle, int index);

	native int nativeLayerCount(long handle);

	native double[] nativeDisplayToMap(long handle, float x, float y);

	native float[] nativeMapToDisplay(long handle, double x, double y);

    native void nativeCreateGraphicImage(long handle,
                                         String renderer,
                                         int backgroundColor,
                                         int width,
                                         int height,
                                         int[] thumbnail,
                                         byte[] shape);

    native void nativeCreateGraphicImages(long handle,
                                          int symbolsLength,
                                          String[] symbolJSONs,
                                          Object[] shapes,
                                          int width,
                                          int height,
                                          int backgroundColor,
                                          int[][] thumbnails);

    native boolean nativeSetSpatialReference(long handle, int wkid, String wkt, double xmin, double ymin, double xmax,
			double ymax);

	native String[] nativeMapGetSpatialReference(long handle);

	native void nativeEnableWrapAround(long handle, boolean enable);

	native boolean nativeIsWrapAroundEnabled(long handle);

	native double nativeGetOrientation(long handle);

	native boolean nativeGetIsAnimating(long handle);

	native void nativeZoomToScale(long handle, double scale, double x, double y, boolean animate, float duration);

	native void nativePanTo(long handle, double x, double y, boolean animate, float duration);
}
