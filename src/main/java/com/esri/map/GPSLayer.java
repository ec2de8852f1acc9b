package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.gps.GPSEventListener;
import com.esri.core.gps.GPSException;
import com.esri.core.gps.GPSStatus;
import com.esri.core.gps.GeoPosition;
import com.esri.core.gps.IGPSWatcher;
import com.esri.core.gps.PositionChangeType;
import com.esri.core.gps.Satellite;
import com.esri.core.gps.SerialPortGPSWatcher;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * This class is a specialization of the <code>GraphicsLayer</code> class. As the device moves with a GPS antenna, the 
 * layer displays a marker at the current location, optionally with a trail, track points and status text.
 * The default constructor uses a <code>SerialPortGPSWatcher</code>; another <code>IGPSWatcher</code> may be passed 
 * to the constructor instead. The layer supports three modes, which are represented by <code>GPSLayer.Mode</code>.
 */
public final class GPSLayer extends GraphicsLayer {
	/**
	 * Mode represents GPSLayer's three display modes.
	 * (a). OFF - The display will not move with the current location.
	 * <br><br>
	 * (b). AUTOPAN - The default mode.  When a new location is outside of the boundary kept inside the current 
	 * extent, the display pans to the new location.
	 * <br><br>
	 * (c). NAVIGATION - The map display will rotate to the course and pan as the current location of the GPS device 
	 * changes. The height of the current location point in the display may be adjusted.
	 */
	public enum Mode {
		OFF, AUTOPAN, NAVIGATION
	};

	private Mode mode = Mode.AUTOPAN;
	/**
	 * These symbols are static, so every GPSLayer shares them. The setters below replace them for
	 * all layers, and setAngle on locationSymbol turns the marker of every layer.
	 */
	private static MarkerSymbol locationSymbol;
	private static TextSymbol statusSymbol;
	private static MarkerSymbol trackPointSymbol;
	private static LineSymbol trailSymbol;
	private IGPSWatcher gpsWatcher;
	private GPSLayer.GpsListener  gpsListener;
	private JMap map;
	private static final SpatialReference wgs84Reference;
	private boolean projectionNeeded = false;
	private int autoFocusBoundary;
	private double autoPanRatio;
	private double navigationHeightFactor;
	private JMap.AnimationMode savedAnimationMode = null;
	private boolean statusVisible;
	private boolean trailVisible;
	private boolean trackPointsVisible;


	static {
		// If the arrow image cannot be read, class initialization fails. The rethrown exception
		// keeps the original stack trace but not its message or cause.
		try (InputStream arrow = GPSLayer.class.getResourceAsStream("resources/arrow.png")) {
			BufferedImage image = ImageIO.read(arrow);
			locationSymbol = new PictureMarkerSymbol(image);
		} catch (Exception ex) {
			RuntimeException rex = new RuntimeException();
			rex.setStackTrace(ex.getStackTrace());
			throw rex;
		}

		statusSymbol = new TextSymbol(10, "", Color.RED);
		statusSymbol.setOffsetX(16);
		statusSymbol.setOffsetY(16);
		trackPointSymbol = new SimpleMarkerSymbol(Color.GREEN, 10, SimpleMarkerSymbol.Style.CIRCLE);
		trailSymbol = new SimpleLineSymbol(Color.RED, 2);
		// GPS positions arrive as longitude/latitude in this reference (WKID 4326). They are
		// projected to the map's reference when the IDs differ.
		wgs84Reference = SpatialReference.create(4326);
	}

	public GPSLayer() {
		this.autoFocusBoundary = 20;
		// The ratio is negative so that the inflate in AUTOPAN shrinks the extent instead of
		// growing it. The default boundary of 20 gives -(20 / 200.0) = -0.1. It must be recomputed
		// whenever autoFocusBoundary changes.
		this.autoPanRatio = -(autoFocusBoundary / 200.0);
		this.navigationHeightFactor = 0.5;
		this.statusVisible = true;
		this.trailVisible = true;
		this.trackPointsVisible = true;

		gpsWatcher = new SerialPortGPSWatcher();
		registerListener();
	}

	/**
	 * @param gpsWatcher The input gps watcher.
	 */
	public GPSLayer(IGPSWatcher gpsWatcher) {
		this.autoFocusBoundary = 20;
		this.autoPanRatio = -(autoFocusBoundary / 200.0);
		this.navigationHeightFactor = 0.5;
		this.statusVisible = true;
		this.trailVisible = true;
		this.trackPointsVisible = true;

		if (gpsWatcher == null) {
			throw new NullPointerException("Watcher should not be null.");
		}

		this.gpsWatcher = gpsWatcher;
		registerListener();
	}

	/**
	 * Wraps the checked GPSException in an unchecked one, keeping its message and stack trace, so
	 * the constructors need not declare it.
	 */
	private void registerListener() {
		gpsListener = new GPSLayer.GpsListener();

		try {
			gpsWatcher.addListener(gpsListener);
		} catch (GPSException ex) {
			RuntimeException rex = new RuntimeException(ex.getLocalizedMessage());
			rex.setStackTrace(ex.getStackTrace());
			throw rex;
		}
	}

	/**
	 *
	 * @return The display mode for the GPS Layer
	 */
	public Mode getMode() {
		return mode;
	}

	/**
	 *
	 * @param mode the input mode
	 */
	public void setMode(Mode mode) {
		// A null mode, or the mode already set, is ignored. Before a map is attached, only the
		// field changes and no rotation or animation state is touched.
		if (mode != null && this.mode != mode) {
			if (map == null) {
				this.mode = mode;
				return;
			}

			// Leaving NAVIGATION restores north-up rotation and the animation mode that was saved
			// on entering it.
			if (this.mode == Mode.NAVIGATION) {
				map.setRotation(0);
				if (savedAnimationMode != null) {
					map.setAnimationMode(savedAnimationMode);
				}
			}

			// Entering NAVIGATION saves the current animation mode so that leaving it can restore
			// it.
			if (mode == Mode.NAVIGATION) {
				savedAnimationMode = map.getAnimationMode();
				map.setAnimationMode(JMap.AnimationMode.NONE);
			}

			this.mode = mode;
		}
	}

	/**
	 * @return Returns true if the gps layer mode is AUTOPAN
	 */
	public boolean autoFocus() {
		return mode == Mode.AUTOPAN;
	}

	/**
	 * setAutoFocus determines what happens to the map when the GPS coordinates
	 * are updated. If autoFocus is true, the mode is set to AUTOPAN; otherwise
	 * it is set to OFF and the map will not be panned when the GPS coordinates
	 * are updated.
	 *
	 * @param autoFocus True for AUTOPAN, false for OFF.
	 */
	public void setAutoFocus(boolean autoFocus) {
		setMode(autoFocus ? Mode.AUTOPAN : Mode.OFF);
	}

	/**
	 *
	 * @return The navigation point height factor, between 0 and 1. Default is 0.5.
	 */
	public double getNavigationPointHeightFactor() {
		return navigationHeightFactor;
	}

	
	/**
	 * Sets the navigation point height factor.
	 * @param navigationPointHeightFactor The inputed navigation point height factor, between 0 and 1.
	 * @throws IllegalArgumentException If the value is less than 0 or greater than 1.
	 */
	public void setNavigationPointHeightFactor(double navigationPointHeightFactor) {
		if (navigationPointHeightFactor < 0 || navigationPointHeightFactor > 1) {
			throw new IllegalArgumentException("Navigation Point Height Factor should not be less than 0 or greater than 1.");
		} else {
			this.navigationHeightFactor = navigationPointHeightFactor;
		}
	}

	/**
	 *
	 * @return The autofocus boundary, between 1 and 49.  Default is 20.
	 */
	public int getAutoFocusBoundary() {
		return autoFocusBoundary;
	}

	/**
	 * Sets the auto focus boundary used in the AUTOPAN mode.
	 * @param autoFocusBoundary The inputed auto focus boundary, between 1 and 49.
	 * @throws IllegalArgumentException If the value is less than 1 or greater than 49.
	 */
	public void setAutoFocusBoundary(int autoFocusBoundary) {
		// The valid range is 1 to 49 inclusive. The pan ratio is updated with it, so 49 gives
		// -0.245.
		if (autoFocusBoundary < 1 || autoFocusBoundary > 49) {
			throw new IllegalArgumentException("Value for autoFocusBoundary should be positive and less than 50.");
		} else {
			this.autoFocusBoundary = autoFocusBoundary;
			autoPanRatio = -(autoFocusBoundary / 200.0);
		}
	}

	/**
	 *
	 * @return True if the status text of the GPS listener displays.
	 */
	public boolean showStatus() {
		return statusVisible;
	}

	/**
	 * @param showstatus Sets the visibility of status text of the GPS listener.
	 */
	public void setShowStatus(boolean showstatus) {
		this.statusVisible = showstatus;
	}

	/**
	 *
	 * @return True if the trail will be drawn.
	 */
	public boolean showTrail() {
		return trailVisible;
	}

	/**
	 * @param showTrail Sets vibility of the trail.
	 */
	public void setShowTrail(boolean showTrail) {
		this.trailVisible = showTrail;
	}

	/**
	 *
	 * @return The visibility of the track points.
	 */
	public boolean showTrackPoints() {
		return trackPointsVisible;
	}

	/**
	 * Sets the visibility of the track points. Default is true.
	 * @param showTrackPoints The boolean value of th visibility.
	 */
	public void setShowTrackPoints(boolean showTrackPoints) {
		this.trackPointsVisible = showTrackPoints;
	}

	/**
	 * Sets the locationSymbol.
	 * @param locationSymbol The locationsymbol.
	 */
	public void setLocationSymbol(MarkerSymbol locationSymbol) {
		if (locationSymbol != null) {
			GPSLayer.locationSymbol = locationSymbol;
		} else {
			throw new NullPointerException("Symbol should not be null.");
		}
	}

	/**
	 * Sets the status symbol.
	 * @param statusSymbol The status symbol.
	 */
	public void setStatusSymbol(TextSymbol statusSymbol) {
		if (statusSymbol != null) {
			// A null text is replaced, though onStatusChanged overwrites the text before drawing.
			if (statusSymbol.getText()==null){
				statusSymbol.setText("Status: ");
			}
			GPSLayer.statusSymbol = statusSymbol;
		} else {
			throw new NullPointerException("Symbol should not be null.");
		}
	}

	/**
	 * Sets the track point symbol.
	 * @param trackPointSymbol  The is the track point symbol.
	 */
	public void setTrackPointSymbol(MarkerSymbol trackPointSymbol) {
		if (trackPointSymbol != null) {
			GPSLayer.trackPointSymbol = trackPointSymbol;
		} else {
			throw new NullPointerException("Symbol should not be null.");
		}
	}

	/**
	 * Sets the symbol of the trail.
	 * @param trailSymbol The is the trail symbol.
	 */
	
	public void setTrailSymbol(LineSymbol trailSymbol) {
		if (trailSymbol != null) {
			GPSLayer.trailSymbol = trailSymbol;
		} else {
			throw new NullPointerException("Symbol should not be null.");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void updateSpatialReferenceStatus(int status) {
		// The watcher is only started here, once a map exists, because the listener reads the map field.
		// Exceptions are printed and not propagated.
		super.updateSpatialReferenceStatus(status);

		try {
			map = getMap();

			if (map != null) {
				// The projection decision is taken once per spatial reference update by comparing
				// the WKIDs.
				projectionNeeded = wgs84Reference.getID() != map.getSpatialReference().getID();
				gpsWatcher.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class GpsListener implements GPSEventListener {
		private int locationGraphicId = -1;
		private Point currentPoint;
		private Point previousPoint;
		private int statusGraphicId = -1;
		private long panCount = 0;

		public GpsListener() {
		}

		@Override
		public void onStatusChanged(GPSStatus status) {
			if (statusVisible == false) return;

			// Only one status graphic exists at a time, so the previous one is removed first.
			if (statusGraphicId != -1) {
				GPSLayer.this.removeGraphic(statusGraphicId);
			}

			// RUNNING shows no text. Before the first fix, the text is placed at the extent
			// center.
			if (status != GPSStatus.RUNNING) {
				statusSymbol.setText(status.toString());
				Point point = currentPoint == null ? map.getExtent().getCenter() : currentPoint;
				Graphic graphic = new Graphic(point, statusSymbol);
				statusGraphicId = GPSLayer.this.addGraphic(graphic);
			}
		}

		@Override
		public void onNMEASentenceReceived(String newSentence) {
		}

		@Override
		public void onSatellitesInViewChanged(Map<Integer, Satellite> sattellitesInView) {
		}

		@Override
		public void onPositionChanged(GeoPosition position) {
			// Updates whose change type reports no position change are ignored entirely.
			if (PositionChangeType.hasPositionChanged(position.getLocation().getPositionChangeType()) == false) {
				return;
			}

			Point point = new Point();
			point.setX(position.getLocation().getLongitude());
			point.setY(position.getLocation().getLatitude());
			currentPoint = projectionNeeded ? (Point)GeometryEngine.project(point, wgs84Reference, map.getSpatialReference()) : point;

			// A failed or empty projection drops the update without touching previousPoint or any
			// graphic.
			if (currentPoint == null || currentPoint.isEmpty()) {
				return;
			}

			// The magnetic course is preferred. A value of 0 or NaN falls back to the true course,
			// so a magnetic heading of exactly 0 also uses the true course.
			double deg = position.getLocation().getCourseMagnetic();
			if ((deg == 0.0) || Double.isNaN(deg)) {
				deg = position.getLocation().getCourse();
			}

			// Removes the old location marker so that only one is shown.
			if (locationGraphicId > 0) {
				GPSLayer.this.removeGraphic(locationGraphicId);
			}

			if (mode != Mode.OFF) {
				// On the first fix the map zooms to the location instead of testing the pan
				// bounds. Map calls are queued to the Swing event thread.
				if (previousPoint == null) {
					// The first point
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							map.zoomTo(currentPoint);
						}
					});

					if (mode == Mode.NAVIGATION) {
						alignMapToCourse(currentPoint, deg);
					}
				} else {
					if (mode == Mode.AUTOPAN) {
						// Pan when the location leaves the extent shrunk by the
						// auto focus boundary; also zoom when fewer than five
						// updates have passed since the last pan.
						double dx = map.getExtent().getWidth() * autoPanRatio;
						double dy = map.getExtent().getHeight() * autoPanRatio;
						Envelope bounds = map.getExtent();
						bounds.inflate(dx, dy);
						++panCount;

						if (!bounds.contains(currentPoint)) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									map.panTo(currentPoint);
								}
							});

							if (panCount < 5) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										map.zoom(2, currentPoint);
									}
								});
							}

							// The counter is reset only when a pan happens.
							panCount = 0;
						}
					} else if (mode == Mode.NAVIGATION) {
						alignMapToCourse(currentPoint, deg);
					}
				}
			}

			// Trail segments and track points accumulate; they are never removed here. Both need a
			// previous point, so none are drawn for the first fix.
			if (trailVisible && previousPoint != null) {
				Polyline polyline = new Polyline();
				polyline.startPath(previousPoint);
				polyline.lineTo(currentPoint);
				Graphic graphic = new Graphic(polyline, trailSymbol);
				GPSLayer.this.addGraphic(graphic);
			}

			if (trackPointsVisible && previousPoint != null) {
				// The track point is a new Point, so the graphic does not share the instance kept
				// in previousPoint.
				Point point2 = new Point(previousPoint.getX(), previousPoint.getY());
				Graphic graphic = new Graphic(point2, trackPointSymbol);
				GPSLayer.this.addGraphic(graphic);
			}

			// A NaN course leaves the marker at its last angle.
			if (!Double.isNaN(deg)) {
				locationSymbol.setAngle((float) deg);
			}

			Graphic graphic = new Graphic(currentPoint, locationSymbol);
			locationGraphicId = GPSLayer.this.addGraphic(graphic);
			// previousPoint is updated only after all drawing for this update.
			previousPoint = currentPoint;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void recycle() {
		super.recycle();

		try {
			if (gpsWatcher != null) {
				// Any Throwable from stopping the watcher is printed, so it cannot stop the
				// layer's recycle.
				gpsWatcher.stop();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Does nothing for a NaN course. Otherwise it rotates the map to the course and pans so that
	 * the location sits at navigationHeightFactor of the view height.
	 */
	private void alignMapToCourse(Point location, double course) {
		if (Double.isNaN(course)) {
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Calc the current point location in the screen coordinate system
				// in order to display it in the view.
				Point screenLocation = map.toScreenPoint(location);
				// We need to adjust the view point of the map according to this
				// value.
				double offsetToCenter = map.getSize().getHeight() * (0.5 - navigationHeightFactor);
				double mapRotation = map.getRotation();
				double offsetAngle = 0;

				// Keeps the rotation difference within (0, 360]. For example, mapRotation 30 and
				// course 10 give 360 - 20 = 340, plus 270 gives 610, which cos and sin treat as
				// 250.
				if (mapRotation < course) {
					offsetAngle = course - mapRotation;
				} else {
					offsetAngle = 360 - (mapRotation - course);
				}

				offsetAngle += 270;
				double newx = screenLocation.getX() + offsetToCenter * Math.cos(Math.toRadians(offsetAngle));
				double newy = screenLocation.getY() + offsetToCenter * Math.sin(Math.toRadians(offsetAngle));
				Point newViewPoint = map.toMapPoint((int)newx, (int)newy);
				// First rotate the map to the course
				map.setRotation(course);
				// Then, pan to the shifted view point
				map.panTo(newViewPoint);
			}
		});
	}
}
