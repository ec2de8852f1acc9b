/*
 * Loads a tile cache configuration from XML, either from "conf.xml" in a cache directory or from a
 * caller's stream, into the inherited tile fields (spatial reference, origin, tile size, DPI,
 * levels of detail, image format) plus packet size and storage format. Both constructors end in
 * parseXml, which parses the whole document and then walks the direct children of the
 * TileCacheInfo, TileImageInfo and CacheStorageInfo elements, matching element names without
 * regard to case. Checked parser and I/O errors are printed and swallowed, so fields not reached
 * keep their defaults. The stream is always closed by parseXml.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TileCacheConfig extends TileInfo {
	private static final String CONFIG_FILE_NAME = "conf.xml";
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields stay at 0 and null when CacheStorageInfo has no matching child.
	 */
	int packetSize;
	String storageFormat;

	public TileCacheConfig(String cacheDir) {
		// When conf.xml does not exist nothing is parsed and every field keeps its default.
		loadFromDirectory(cacheDir);
	}

	/**
	 * Reads the tile cache configuration from an XML stream. The stream is
	 * closed afterwards.
	 * 
	 * @param cacheConfigStream
	 *            InputStream of the tile cache configuration XML
	 */
	public TileCacheConfig(InputStream cacheConfigStream) {
		parseXml(cacheConfigStream);
	}

	public int getPacketSize() {
		return packetSize;
	}

	public String getStorageFormat() {
		return storageFormat;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Point getTileOrigin() {
		return tileOrigin;
	}

	public int getTileRows() {
		return tileRows;
	}

	public int getTileCols() {
		return tileCols;
	}

	public double getDpi() {
		return dpi;
	}

	public String getImageFormat() {
		return imageFormat;
	}

	private void parseXml(InputStream confXmlFile) {
		final DocumentBuilderFactory dbFactory = DocumentBuilderFactory
				.newInstance();
		// keep external entities out of the parsed configuration
		try {
			dbFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			dbFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features; parse with its defaults
		}
		// The factory features are set before newDocumentBuilder, because a builder takes the
		// factory's settings when it is created.
		try {
			final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			final Document doc = dBuilder.parse(confXmlFile);
			// Normalizing merges adjacent text nodes, so getFirstChild().getNodeValue() below
			// returns an element's whole text rather than a fragment.
			doc.getDocumentElement().normalize();

			// The document must contain a TileCacheInfo element: otherwise item(0) is null, and
			// the NullPointerException is not among the caught exceptions, so it leaves the
			// constructor after the finally block closes the stream.
			final NodeList tileCacheInfo = doc.getElementsByTagName(
					"TileCacheInfo").item(0).getChildNodes();
			// Only direct children are visited; whitespace text nodes are named "#text" and match
			// no branch.
			for (int i = 0; i != tileCacheInfo.getLength(); i++) {
				final String nodeName = tileCacheInfo.item(i).getNodeName();
				if (nodeName.equalsIgnoreCase("SpatialReference")) {
					final NodeList spatialRef = tileCacheInfo.item(i)
							.getChildNodes();
					// The first WKID or WKT child found wins and the break stops the scan; a WKID
					// is read as an integer.
					for (int j = 0; j != spatialRef.getLength(); j++) {
						final Node wkidNode = spatialRef.item(j);
						if (wkidNode.getNodeName().equalsIgnoreCase("WKID")) {
							final String wkidString = wkidNode.getFirstChild()
									.getNodeValue();
							spatialReference = SpatialReference.create(Integer
									.parseInt(wkidString));
							break;
						} else if (wkidNode.getNodeName().equalsIgnoreCase(
								"WKT")) {
							final String wktString = wkidNode.getFirstChild()
									.getNodeValue();
							spatialReference = SpatialReference.create(wktString);
							break;
						}
					}
				} else if (nodeName.equalsIgnoreCase("TileOrigin")) {
					final NodeList tileOriginNodeList = tileCacheInfo.item(i)
							.getChildNodes();
					// Coordinates start at 0, so a missing X or Y becomes 0; with no children at
					// all, tileOrigin is left unchanged.
					double x = 0.0;
					double y = 0.0;
					for (int j = 0; j != tileOriginNodeList.getLength(); j++) {
						final Node originNode = tileOriginNodeList.item(j);
						if (originNode.getNodeName().equalsIgnoreCase("X")) {
							x = Double.parseDouble(originNode.getFirstChild()
									.getNodeValue());
						} else if (originNode.getNodeName().equalsIgnoreCase(
								"Y")) {
							y = Double.parseDouble(originNode.getFirstChild()
									.getNodeValue());
						}
						// The point is rebuilt after every child, so the last build holds both
						// values read, e.g. X=100 then Y=200 ends as (100, 200).
						tileOrigin = new Point(x, y);
					}
				} else if (nodeName.equalsIgnoreCase("TileCols")) {
					tileCols = Integer.parseInt(tileCacheInfo.item(i)
							.getFirstChild().getNodeValue());
				} else if (nodeName.equalsIgnoreCase("TileRows")) {
					tileRows = Integer.parseInt(tileCacheInfo.item(i)
							.getFirstChild().getNodeValue());
				} else if (nodeName.equalsIgnoreCase("DPI")) {
					// DPI text is parsed as an integer and widened into the double field, so it
					// must be a whole number such as 96.
					dpi = Integer.parseInt(tileCacheInfo.item(i)
							.getFirstChild().getNodeValue());
				} else if (nodeName.equalsIgnoreCase("LodInfos")) {
					// Each LodInfos element replaces the list; level, scale or resolution missing
					// from a LodInfo keep LevelOfDetail's defaults.
					lods = new ArrayList<LevelOfDetail>();
					final NodeList resolutionNodeList = tileCacheInfo.item(i)
							.getChildNodes();
					for (int j = 0; j != resolutionNodeList.getLength(); j++) {
						final Node lodNode = resolutionNodeList.item(j);
						if (lodNode.getNodeName().equalsIgnoreCase("LodInfo")) {
							LevelOfDetail lod = new LevelOfDetail();
							final NodeList lodNodeList = lodNode
									.getChildNodes();
							for (int k = 0; k != lodNodeList.getLength(); k++) {
								if (lodNodeList.item(k).getNodeName()
										.equalsIgnoreCase("LevelID")) {
									lod.level = Integer.parseInt(lodNodeList
											.item(k).getFirstChild()
											.getNodeValue());
								} else if (lodNodeList.item(k).getNodeName()
										.equalsIgnoreCase("Scale")) {
									lod.scale = Double.parseDouble(lodNodeList
											.item(k).getFirstChild()
											.getNodeValue());
								} else if (lodNodeList.item(k).getNodeName()
										.equalsIgnoreCase("Resolution")) {
									lod.resolution = Double
											.parseDouble(lodNodeList.item(k)
													.getFirstChild()
													.getNodeValue());
								}
							}
							lods.add(lod);
						}
					}
				}
			}

			// Only the first CacheTileFormat child is taken.
			final NodeList tileImageInfo = doc.getElementsByTagName(
					"TileImageInfo").item(0).getChildNodes();
			for (int i = 0; i != tileImageInfo.getLength(); i++) {
				if (tileImageInfo.item(i).getNodeName()
						.equalsIgnoreCase("CacheTileFormat")) {
					imageFormat = tileImageInfo.item(i).getFirstChild()
							.getNodeValue();
					break;
				}
			}

			final NodeList cacheStorageInfo = doc.getElementsByTagName(
					"CacheStorageInfo").item(0).getChildNodes();
			// No break here, so a repeated StorageFormat or PacketSize child overwrites the
			// earlier value.
			for (int i = 0; i != cacheStorageInfo.getLength(); i++) {
				if (cacheStorageInfo.item(i).getNodeName()
						.equalsIgnoreCase("StorageFormat")) {
					storageFormat = cacheStorageInfo.item(i).getFirstChild()
							.getNodeValue();
				} else if (cacheStorageInfo.item(i).getNodeName()
						.equalsIgnoreCase("PacketSize")) {
					packetSize = Integer.parseInt(cacheStorageInfo.item(i)
							.getFirstChild().getNodeValue());
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream on success and on every failure.
			try {
				confXmlFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadFromDirectory(String cacheDir) {
		// The path is joined with a forward slash.
		File confXmlFile = new File(cacheDir + "/" + CONFIG_FILE_NAME);

		if (confXmlFile.exists()) {
			try {
				parseXml(new FileInputStream(confXmlFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		// Dereferences spatialReference and tileOrigin, so both must have been parsed before this
		// is called.
		return "[Spatial Ref: " + spatialReference.getID() + " Tile origin: ("
				+ tileOrigin.getX() + ", " + tileOrigin.getY() + ") Tile cols: "
				+ tileCols + " Tile rows: " + tileRows + " DPI: " + dpi
				+ " Storage: " + storageFormat + " Image format: "
				+ imageFormat + " Packet size: " + packetSize + " Resolutions: "
				+ lods + "]";
	}
}
