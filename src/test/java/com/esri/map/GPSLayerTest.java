/*
 * Plays a recorded NMEA file through a FileGPSWatcher into a GPSLayer on a map in a window, then
 * polls the layer's graphics until they split into one current location with a picture marker,
 * four polyline trail pieces and four simple-marker track points. It then checks that the location
 * equals the expected last fix projected to Web Mercator, and that the map's extent contains it.
 * Map and frame exist only for this test and are disposed in the finally block even when an
 * assertion fails.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.gps.FileGPSWatcher;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

/**
 * The GPS layer in a map in a window, playing stubs/data/track.nmea. Needs an X display (Xvfb) and
 * the JOGL natives, which exist for x86-64 Linux only.
 */
public class GPSLayerTest {

	@Test
	public void layerFollowsTheTrackWithItsSymbolTrailAndTrackPoints() throws Exception {
		Assume.assumeTrue("JOGL 2.0-rc11 has no natives for " + System.getProperty("os.arch"),
				"amd64".equals(System.getProperty("os.arch")));
		SpatialReference mercator = SpatialReference.create(102100);
		FileGPSWatcher watcher = new FileGPSWatcher("stubs/data/track.nmea", 0, false);
		GPSLayer layer = new GPSLayer(watcher);
		// One-element arrays let the lambda run on the event thread assign the map and frame,
		// because a lambda can only capture effectively final locals.
		JMap[] map = new JMap[1];
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			map[0] = new JMap(mercator, new Envelope(1000000, 1000000, 1100000, 1100000));
			// With animation off, the extent the map moves to can be checked directly after the
			// event queue drains.
			map[0].setAnimationMode(JMap.AnimationMode.NONE);
			map[0].getLayers().add(layer);
			frame[0] = new JFrame();
			frame[0].add(map[0]);
			frame[0].setSize(400, 300);
			frame[0].setVisible(true);
		});
		try {
			// Expected final location as WGS 84 longitude and latitude, projected into the map's
			// spatial reference so it can be compared with the location graphic's point.
			Point last = (Point) GeometryEngine.project(new Point(-0.129, 51.504), SpatialReference.create(4326), mercator);
			List<Graphic> locations = new ArrayList<Graphic>();
			List<Graphic> trail = new ArrayList<Graphic>();
			List<Graphic> trackPoints = new ArrayList<Graphic>();
			// Polls for at most 200 × 25 ms = 5 s. The lists are rebuilt from scratch each round
			// because the layer adds and removes graphics while the watcher plays. The loop stops
			// once the counts reach 4, 4 and 1.
			for (int i = 0; i < 200 && !(trackPoints.size() == 4 && trail.size() == 4 && locations.size() == 1); i++) {
				Thread.sleep(25);
				locations.clear();
				trail.clear();
				trackPoints.clear();
				for (int id : layer.getGraphicIDs()) {
					Graphic graphic = layer.getGraphic(id);
					if (graphic == null) {
						// removed meanwhile: the location moved on
					} else if (graphic.getSymbol() instanceof PictureMarkerSymbol) {
						locations.add(graphic);
					} else if (graphic.getGeometry() instanceof Polyline) {
						trail.add(graphic);
					} else if (graphic.getSymbol() instanceof SimpleMarkerSymbol) {
						trackPoints.add(graphic);
					}
				}
			}
			assertEquals(4, trail.size());
			assertEquals(4, trackPoints.size());
			assertEquals(1, locations.size());
			Point location = (Point) locations.get(0).getGeometry();
			assertEquals(last.getX(), location.getX(), 1e-3);
			assertEquals(last.getY(), location.getY(), 1e-3);
			// the map went to the first fix and keeps the location in view
			for (int i = 0; i < 3; i++) {
				SwingUtilities.invokeAndWait(() -> {
				});
			}
			// Three empty event-thread rounds let queued extent changes run before the extent is
			// read.
			assertTrue(map[0].getExtent().contains(location));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				map[0].dispose();
				frame[0].dispose();
			});
		}
	}
}
