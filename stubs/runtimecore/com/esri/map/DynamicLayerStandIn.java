package com.esri.map;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the engine library's calls of DynamicLayer (see stubs/runtimecore/GlueGenerator.java):
 * the latest image of the layer and the extent it covers (Image). Drawing the map asks the layer
 * for an image of the view (requestImage(width, height, bbox)) when the view differs from the one
 * last asked for, or after nativeRefresh; the image is drawn at its extent.
 */
class DynamicLayerStandIn {

	/** The image of one layer. */
	static class Image implements EngineContent {
		final EngineLayer layer;
		volatile BufferedImage image;
		volatile double[] imageExtent;
		/** The view last asked for: width, height and bbox; null to ask again. */
		volatile double[] asked;

		Image(EngineLayer layer) {
			this.layer = layer;
		}

		public void draw(Graphics2D g, EngineMap map, AffineTransform t) {
			double[] view = map.extent();
			double resolution = map.resolution();
			if (view == null || !(resolution > 0) || !layer.initialized) {
				return;
			}
			int width = (int) Math.round((view[2] - view[0]) / resolution), height = (int) Math.round((view[3] - view[1]) / resolution);
			double[] wanted = { width, height, view[0], view[1], view[2], view[3] };
			Layer owner = layer.owner.get();
			if (owner instanceof DynamicLayer && width > 0 && height > 0 && !Arrays.equals(wanted, asked)) {
				asked = wanted;
				((DynamicLayer) owner).requestImage(width, height, view[0], view[1], view[2], view[3]);
			}
			BufferedImage picture = image;
			double[] e = imageExtent;
			if (picture != null && e != null) {
				AffineTransform at = new AffineTransform(t);
				at.translate(e[0], e[3]);
				at.scale((e[2] - e[0]) / picture.getWidth(), -(e[3] - e[1]) / picture.getHeight());
				g.drawImage(picture, at, null);
			}
		}

		void setImage(double xmin, double ymin, double xmax, double ymax, byte[] data, int length) {
			BufferedImage picture = null;
			if (data != null && length > 0) {
				try {
					picture = ImageIO.read(new ByteArrayInputStream(data, 0, Math.min(length, data.length)));
				} catch (IOException ex) {
					picture = null;
				}
			}
			image = picture;
			imageExtent = picture == null ? null : new double[] { xmin, ymin, xmax, ymax };
			Engine.changed(layer);
		}

		void refresh() {
			asked = null;
			Engine.changed(layer);
		}
	}

	static Image image(long layerHandle) {
		EngineContent content = Engine.layer(layerHandle).content;
		return content instanceof Image ? (Image) content : new Image(Engine.layer(layerHandle));
	}

	static long nativeCreateLayer(DynamicLayer self) {
		EngineLayer layer = Engine.newLayer(self, false, false);
		layer.content = new Image(layer);
		return layer.handle;
	}

	static boolean nativeInitialize(DynamicLayer self, long layerHandle, int wkid, String wkt, double xmin, double ymin, double xmax, double ymax,
			int[] subLayerIds, String[] subLayerNames, boolean crossesDateline) {
		Engine.initialized(Engine.layer(layerHandle), wkid, wkt, new double[] { xmin, ymin, xmax, ymax });
		return true;
	}

	static void nativeSetImage(DynamicLayer self, long layerHandle, double xmin, double ymin, double xmax, double ymax, byte[] data, int length) {
		image(layerHandle).setImage(xmin, ymin, xmax, ymax, data, length);
	}

	static void nativeRefresh(DynamicLayer self, long layerHandle) {
		image(layerHandle).refresh();
	}
}
