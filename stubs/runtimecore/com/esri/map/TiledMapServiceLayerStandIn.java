package com.esri.map;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the engine library's calls of TiledMapServiceLayer (see
 * stubs/runtimecore/GlueGenerator.java): the tiling scheme from nativeInitialize and a tile cache
 * by level, column and row (Tiles). Drawing the map asks the layer for the tiles of the view at
 * the level nearest the map's resolution (requestTile(level, col, row)), cancels the pending ones
 * the view no longer needs (cancelRequest), and draws the tiles it has at their places. The tile
 * scheme is taken to be in the map's spatial reference.
 */
class TiledMapServiceLayerStandIn {

	/** The most tiles one view asks for. */
	private static final int MAX_TILES = 1024;
	/** A request that got no answer in this time is made again (the layer drops those it cannot serve yet). */
	private static final long RETRY_MILLIS = 5000;
	private static final BufferedImage EMPTY = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	/** The tiles of one layer. */
	static class Tiles implements EngineContent {
		final EngineLayer layer;
		volatile double originX, originY;
		volatile double[] resolutions = new double[0];
		volatile int tileWidth = 256, tileHeight = 256;
		/** Tiles by "level/col/row"; EMPTY for an empty tile. */
		final Map<String, BufferedImage> cache = new ConcurrentHashMap<String, BufferedImage>();
		/** Requested tiles by key, with the time asked. */
		final Map<String, Long> pending = new ConcurrentHashMap<String, Long>();

		Tiles(EngineLayer layer) {
			this.layer = layer;
		}

		static String key(int level, int col, int row) {
			return level + "/" + col + "/" + row;
		}

		/** The level whose resolution is nearest the given one; -1 if there are none. */
		int level(double resolution) {
			double[] r = resolutions;
			int best = -1;
			for (int i = 0; i < r.length; i++) {
				if (r[i] > 0 && (best < 0 || Math.abs(Math.log(r[i] / resolution)) < Math.abs(Math.log(r[best] / resolution)))) {
					best = i;
				}
			}
			return best;
		}

		public void draw(Graphics2D g, EngineMap map, AffineTransform t) {
			double[] view = map.extent();
			int level = level(map.resolution());
			if (view == null || level < 0 || !layer.initialized) {
				return;
			}
			double[] full = layer.fullExtent;
			if (full != null) {
				view = new double[] { Math.max(view[0], full[0]), Math.max(view[1], full[1]), Math.min(view[2], full[2]), Math.min(view[3], full[3]) };
				if (view[0] > view[2] || view[1] > view[3]) {
					view = null;
				}
			}
			double res = resolutions[level];
			double w = tileWidth * res, h = tileHeight * res;
			Map<String, int[]> needed = new java.util.LinkedHashMap<String, int[]>();
			if (view != null) {
				int col0 = (int) Math.floor((view[0] - originX) / w), col1 = (int) Math.floor((view[2] - originX) / w);
				int row0 = (int) Math.floor((originY - view[3]) / h), row1 = (int) Math.floor((originY - view[1]) / h);
				for (int row = Math.max(row0, 0); row <= row1 && needed.size() < MAX_TILES; row++) {
					for (int col = Math.max(col0, 0); col <= col1 && needed.size() < MAX_TILES; col++) {
						needed.put(key(level, col, row), new int[] { level, col, row });
					}
				}
			}
			Layer owner = layer.owner.get();
			TiledMapServiceLayer tiled = owner instanceof TiledMapServiceLayer ? (TiledMapServiceLayer) owner : null;
			// tiles asked for that the view no longer needs
			for (String key : pending.keySet()) {
				if (!needed.containsKey(key) && pending.remove(key) != null && tiled != null) {
					String[] k = key.split("/");
					tiled.cancelRequest(Integer.parseInt(k[0]), Integer.parseInt(k[1]), Integer.parseInt(k[2]));
				}
			}
			long now = System.currentTimeMillis();
			for (Map.Entry<String, int[]> e : needed.entrySet()) {
				int[] tile = e.getValue();
				BufferedImage image = cache.get(e.getKey());
				if (image == null) {
					Long asked = pending.get(e.getKey());
					if (tiled != null && (asked == null || now - asked > RETRY_MILLIS)) {
						pending.put(e.getKey(), now);
						tiled.requestTile(tile[0], tile[1], tile[2]);
					}
				} else if (image != EMPTY) {
					AffineTransform at = new AffineTransform(t);
					at.translate(originX + tile[1] * w, originY - tile[2] * h);
					at.scale(w / image.getWidth(), -h / image.getHeight());
					g.drawImage(image, at, null);
				}
			}
		}

		void setTile(int level, int col, int row, byte[] data, int length) {
			String key = key(level, col, row);
			boolean asked = pending.remove(key) != null;
			BufferedImage image = null;
			if (data != null && length > 0) {
				try {
					image = ImageIO.read(new ByteArrayInputStream(data, 0, Math.min(length, data.length)));
				} catch (IOException ex) {
					image = null;
				}
			} else if (!asked) {
				// the empty answer to a cancelled request
				return;
			}
			cache.put(key, image != null ? image : EMPTY);
			Engine.changed(layer);
		}
	}

	static Tiles tiles(long layerHandle) {
		EngineContent content = Engine.layer(layerHandle).content;
		return content instanceof Tiles ? (Tiles) content : new Tiles(Engine.layer(layerHandle));
	}

	static long nativeCreateLayer(TiledMapServiceLayer self) {
		EngineLayer layer = Engine.newLayer(self, false, false);
		layer.content = new Tiles(layer);
		return layer.handle;
	}

	static boolean nativeInitialize(TiledMapServiceLayer self, long layerHandle, int wkid, String wkt, double originX, double originY, double xmin,
			double ymin, double xmax, double ymax, double[] scales, double[] resolutions, int levelCount, int dpi, int tileWidth, int tileHeight) {
		Tiles tiles = tiles(layerHandle);
		tiles.originX = originX;
		tiles.originY = originY;
		tiles.resolutions = resolutions == null ? new double[0] : java.util.Arrays.copyOf(resolutions, Math.min(levelCount, resolutions.length));
		tiles.tileWidth = tileWidth > 0 ? tileWidth : 256;
		tiles.tileHeight = tileHeight > 0 ? tileHeight : 256;
		Engine.initialized(Engine.layer(layerHandle), wkid, wkt, new double[] { xmin, ymin, xmax, ymax });
		return true;
	}

	static void nativeSetTile(TiledMapServiceLayer self, long layerHandle, int level, int col, int row, byte[] data, int length) {
		tiles(layerHandle).setTile(level, col, row, data, length);
	}

	/** The engine's disk cache; this stand-in keeps its tiles in memory. */
	static void nativeSetCachePath(TiledMapServiceLayer self, long layerHandle, String cachePath) {
	}

	static void clearTiles(TiledMapServiceLayer self, long layerHandle) {
		Tiles tiles = tiles(layerHandle);
		tiles.cache.clear();
		tiles.pending.clear();
		Engine.changed(tiles.layer);
	}
}
