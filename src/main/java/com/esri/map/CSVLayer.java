package com.esri.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A feature layer that reads point features from a CSV file.
 * 
 * <p>
 * The file is given by a <code>file</code>, <code>http</code> or
 * <code>https</code> URI in {@link CSVConfig#url}. Remote files are downloaded
 * to a temporary file first. The first non-blank line is the header row; in
 * every following row the latitude and longitude columns give the point, and
 * the columns matching the layer's fields become the attributes.
 * 
 * Consider constructing a CSVLayer object by a URI in this way:
 * <pre>
 *      final CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
 *      config.url = "http://<VALID_URI_POINTING_TO_A_CSV>";
 *      config.columnDelimiter = ",";
 *      config.latitudeField = "latitude";
 *      config.longitudeField = "longitude";
 *      final CSVLayer layer = new CSVLayer("http://<VALID_URI_POINTING_TO_A_CSV>", config);
 * </pre>
 */
public class CSVLayer extends ArcGISFeatureLayer {

    /**
     * Every setting starts as null. internalInit reports a creation error if the URL, latitude
     * field or longitude field is null or blank, or the delimiter is null.
     */
    public static class CSVConfig {

        public String url = null;
        public String latitudeField = null;
        public String longitudeField = null;
        public String columnDelimiter = null;
       
    }
    
	/**
	 * The constructor copies the caller's settings into this object, so later changes to the
	 * caller's config do not reach the layer.
	 */
	final CSVConfig config = new CSVConfig();
	File dataFile;
	boolean localFile = false;

	/**
	 * Collects parsed rows and hands them to the layer as graphics in groups of batchSize.
	 */
	private class GraphicBatch {
		int batchSize = -1;
		GraphicBatch(int _batchSize) {
			this.batchSize = _batchSize;
		}
		
		int getBatchSize() {
			return batchSize;
		}
		/**
		 * geoList and attributeMapList are parallel: entry i of one belongs to entry i of the
		 * other. An empty list adds nothing.
		 */
		void addBatch(List<Point> geoList,
				List<Map<String, Object>> attributeMapList) {
			if (geoList.isEmpty()) {
				return;
			}

			SpatialReference mapSR = CSVLayer.this.getSpatialReference();

			ArrayList<Graphic> graphics = new ArrayList<Graphic>();

			for (int i = 0; i < geoList.size(); i++) {
				Point pt = geoList.get(i);
				// Points are built as (longitude, latitude). A point whose projection comes back
				// empty is dropped together with its attributes.
				Point projectedPt = GeometryEngine.project(pt.getX(), pt.getY(), mapSR);

				if (projectedPt.isEmpty()) {
					continue;
				}
				Graphic graphic = new Graphic(projectedPt, null, attributeMapList.get(i), null);

				graphics.add(graphic);
			}

			CSVLayer.this.addGraphics(graphics.toArray(new Graphic[0]));
		}
	}

    /**
     * Constructor can take an online or a local URI pointing to a CSV file.
     * If <i>config</i> is null or misses the URL, the latitude field, the
     * longitude field or the delimiter, the layer reports a creation error
     * during initialization.
     * 
     * @param serviceUrl            URI string pointing to the resource
     * @param config                CSV file configuration
     * @throws Exception 
     */
    public CSVLayer(String serviceUrl, CSVConfig config) throws Exception {

        // No feature set is passed in; all features come from parsing the file in internalInit.
        super(serviceUrl, (FeatureSet) null);

        super.setOperationMode(QueryMode.SNAPSHOT);

        // A null config leaves every setting null, which internalInit reports as a creation error.
        if (config != null) {
            this.config.url = config.url;
            this.config.latitudeField = config.latitudeField;
            this.config.longitudeField = config.longitudeField;
            this.config.columnDelimiter = config.columnDelimiter;
        }
    }

	@Override
	protected void internalInit() {
		
        try {
            if (config.url == null || config.url.trim().equals("") || config.latitudeField == null ||
            		config.latitudeField.trim().equals("") || config.longitudeField == null ||
            		config.longitudeField.trim().equals("") || config.columnDelimiter == null) {
                fireLayerCreateErrorEvent(new IllegalArgumentException("CSV Configuration parameter is mssing."));
                return;
            }
            // A malformed URI throws here. A URI without a scheme gives a null scheme, and the
            // resulting exception is reported as a creation error below.
            URI uri = new URI(config.url);
            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                // new File(URI) accepts only an absolute, hierarchical file URI and throws
                // otherwise.
                dataFile = new File(uri);
            	localFile = true;
            } else if (scheme.equals("http") || scheme.equals("https")) {
                downloadToTempFile(config.url);
            	// Downloaded copies are deleted after parsing (deleteAfter is !localFile). Local
            	// files are never deleted.
            	localFile = false;
            } else {
                throw new UnsupportedOperationException("The CSV file scheme " + scheme + " is not supported!");
            }
        } catch (InterruptedException err) {
        	fireLayerCreateErrorEvent(err);
        	return;
        } catch (Exception err) {
        	fireLayerCreateErrorEvent(err);
        	return;
        }
        
        try {
			initializeNativeLayer();
			// The parser uses the layer's fields, and the batches use its spatial reference, so
			// the native layer is initialized first. Graphics are added every 1000 rows that have
			// a point.
			parseCsv(dataFile, this.getFields(), config.latitudeField, config.longitudeField, config.columnDelimiter, new GraphicBatch(1000), !localFile);
		    // A file that cannot be opened or read fails the layer below, keeping the batches of
		    // rows added before the failure.
		    setStatus(LayerStatus.INITIALIZED);
			fireLayerCreateCompleteEvent();
		} catch (Exception e) {
			if (!localFile && dataFile != null) {
				dataFile.delete();
			}
			fireLayerCreateErrorEvent(e);
			return;
		}
	}

	@Override
	protected void startlisteningToMapEvents(JMap map) {}

	@Override
	protected void stopListeningToMapEvents(JMap map) {}
	
    /**
     * A null url does nothing and leaves dataFile as it was. createTempFile with a null suffix
     * gives a name starting with "csv" and ending in ".tmp".
     */
    private void downloadToTempFile(String url) throws Exception{
        if (url != null) {
            FileOutputStream out = null;
            InputStream in = null;
            boolean completed = false;
            try {
				dataFile = File.createTempFile("csv", null);
	            out = new FileOutputStream(dataFile);
	            in = com.esri.core.internal.io.handler.TokenAwareRequestHandler.getStream(url, null, null);
	            byte[] buffer = new byte[4096];
	            int bytesRead;
	            // read returns -1 only at end of stream, so a read of 0 bytes keeps the loop
	            // going.
	            while ((bytesRead = in.read(buffer)) >= 0) {
	            	out.write(buffer, 0, bytesRead);
	            }
	            out.flush();
	            completed = true;
            } finally {	
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                }
                if (!completed && dataFile != null) {
                    dataFile.delete();
                }
            }
        }
    }    
    
    /**
     * This function parses a local file according to the <i>columnDelimiter</i>
     * supplied as the parameter. The first non-blank line is the header row whose
     * column names are matched against the given <b>fields</b>. The <b>latitude</b>
     * field and the <b>longitude</b> field are how it finds the geography info of
     * a row; rows without both are skipped. A value put into a pair of double
     * quotation marks may contain the delimiter and line breaks, and a doubled
     * quotation mark inside it is read as a single one. For example, the line
     * <pre>
     *      "One","Twe""nty-O""ne","Three"
     * </pre>
     * would be split into <i>One</i>, <i>Twe"nty-O"ne</i>, and <i>Three</i>.
     * 
     * <p>
     * When <b>deleteAfter</b> is enabled, this parser also deletes the file
     * referred by the <b>dataFile</b>, but <b>NOT</b> the <b>config.url</b>. Keep in 
     * mind that the <i>dataFile</i> can only be a local file.
     * 
     * @param dataFile      CSV file to load the geography data from
     * @param fields        Fields used to convert the column values
     * @param latitudeName  Column in which the latitude data is stored
     * @param longitudeName Column in which the longitude data is stored
     * @param delimiter     The character that delimits each column
     * @param batchFeature  {@link GraphicBatch} object that adds features in batches internally
     * @param deleteAfter   Delete the <i>dataFile</i> if this parameter is <i>true</i>
     */
	void parseCsv(File dataFile, Field[] fields, String latitudeName, 
			String longitudeName, String delimiter, GraphicBatch batchFeature, boolean deleteAfter) throws IOException {

		// trim would remove a tab or a space, so a delimiter of only whitespace is kept as is;
		// other delimiters are trimmed, e.g. " ; " becomes ";". The delimiter is quoted before it
		// goes into the regex and a character class.
		String splitBy = delimiter.trim().isEmpty() ? delimiter : delimiter.trim();
		String quotedSplitBy = Pattern.quote(splitBy);

		// Each match is one column: a quoted value followed by the delimiter,
		// a quoted value at the end of the line, or an unquoted value.
		// Groups 1 and 2 hold the quoted values, group 3 the unquoted one.
		final String patternString = "(?:\\s*\")(.*?)(?:\"" + quotedSplitBy + ")|(?:\\s*\")(.*?)(?:\"$)|(?<=" + quotedSplitBy + "|^)(?:\\s*)([^" + quotedSplitBy + "]*)(?:" + quotedSplitBy + "|$)";

		ArrayList<Map<String, Object>> attributeMapList = new ArrayList<Map<String, Object>>();
		List<Point> geoList = new ArrayList<Point>();

		InputStream in = null;
		BufferedReader bufferedReader = null;

		// With no batcher or a batch size of 0 or less, all rows are added in one call after the
		// file is read.
		int addBatchOnLineNumber = -1;
		if (batchFeature != null && batchFeature.getBatchSize() > 0) {
			addBatchOnLineNumber = batchFeature.getBatchSize();
		}

		try {
			in = new FileInputStream(dataFile);

			String currentLine;
			int rowSize = -1;
			boolean readingHeaderLine = true;
			String[] header = null;
            StringBuilder sb = new StringBuilder();
            // Counts quotation marks across all physical lines of one record; reset once the
            // record is complete.
            int numberOfQoutationMarks = 0;
            Pattern p = Pattern.compile(patternString, Pattern.DOTALL);
            // 8192 is the default buffer size of BufferedReader
            bufferedReader = new BufferedReader(new InputStreamReader(in), 8192);
			while ((currentLine = bufferedReader.readLine()) != null) {
                int fromIndex = 0;
                // readLine strips the line break, so it is put back when a quoted value continues
                // from the previous line.
                if (numberOfQoutationMarks % 2 == 1) {
                    sb.append('\n');
                }
                sb.append(currentLine);
                // an odd number of quotation marks means a quoted value continues on the next line
                while ((fromIndex = currentLine.indexOf('"', fromIndex)) >= 0) {
                    numberOfQoutationMarks++;
                    fromIndex++;
                }
                if (numberOfQoutationMarks % 2 == 1) {
                    continue;
                }
                numberOfQoutationMarks = 0;
                currentLine = sb.toString();
                sb = new StringBuilder();
                // Blank records are skipped, including blank lines before the header.
                if (currentLine == null || currentLine.trim().equals("")) {
					continue;
				}
				if (readingHeaderLine) {
					
					// The first non-blank line of a CSV file defines the
					// header row.
					
					readingHeaderLine = false;

                    header = splitCsvLine(currentLine, p);
					rowSize = header.length;

					continue;
				}

				if (header == null || rowSize <= 0) {
					continue;
				}
				
                String[] rowValues = splitCsvLine(currentLine, p);

				// A row whose column count differs from the header is dropped entirely.
				if (rowValues.length != rowSize) {
					continue;
				}

                // both lat and lon needs to be set before they can be put in the table
				Map<String, Object> attributeMap = new HashMap<String, Object>();
				
				// NaN marks a coordinate not yet read. A row is kept only if both coordinates are
				// set, and a value of "NaN" in the file also counts as missing.
				double yVal = Double.NaN, xVal = Double.NaN;
				
				for (int columnCounter = 0; columnCounter < rowSize; columnCounter++) {
				    String rowVal = rowValues[columnCounter];
				    String key = header[columnCounter];

				    Object value = null;
					try {
				    	// A column with no matching field, or a blank value, yields null and is
				    	// left out.
				    	value = convertValue(rowVal, key, fields);
				    } catch (NumberFormatException e) {
				    	// a value that doesn't fit its field's type is left out
				    	continue;
				    }
				    if (value == null) {
				    	continue;
				    }
	
				    try {
					    if (key.equals(latitudeName)) {
					    	// The coordinate columns must convert to Double. Otherwise the cast
					    	// fails, the rest of the row is skipped, and the row survives only if
					    	// both coordinates were read before.
					    	yVal = (Double)value;
					    } else if (key.equals(longitudeName)) {
					    	xVal = (Double)value;
					    }
				    } catch (ClassCastException e) {
				    	// this lat, lon column contains something wrong
				    	break;
				    }

				    // The coordinate values are stored as attributes too.
				    attributeMap.put(key, value);
				}
				   
				if (!Double.isNaN(yVal) && !Double.isNaN(xVal)) {
					geoList.add(new Point(xVal, yVal));
					attributeMapList.add(attributeMap);
				}

				if (batchFeature != null && addBatchOnLineNumber > 0 && 
						attributeMapList.size() == addBatchOnLineNumber) {

					// addBatch keeps the lists it is given, so fresh lists are started and no row
					// is added twice.
					batchFeature.addBatch(geoList, attributeMapList);
					geoList = new ArrayList<Point>();
					attributeMapList = new ArrayList<Map<String, Object>>();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
					if (deleteAfter == true) {
						// The file is deleted only after its stream has closed; the result of
						// delete is ignored.
						dataFile.delete();
					}
				} catch (IOException e) {
				}
			}
		}
		if (batchFeature != null) {
			// Adds the last, partial batch. An empty list adds nothing.
			batchFeature.addBatch(geoList, attributeMapList);
		}
	}

	 /**
	  * Checks group 1, then group 3, then group 2. If no column matches, the array returned has
	  * length 1 and holds null.
	  */
	 private String[] splitCsvLine(String currentLine, Pattern p) {
         Matcher m = p.matcher(currentLine);
         ArrayList<String> line = new ArrayList<String>();
         while (m.find()) {
         	String matchedStr = null;
         	if (m.group(1)!= null) {
         		matchedStr = m.group(1);
         	} else if (m.group(3)!= null) {
         		matchedStr = m.group(3);
         	} else {
         		matchedStr = m.group(2);
         	}
         	// According to RFC 4180, a double quotation mark inside a quoted value
         	// is escaped by doubling it
         	if (matchedStr.contains("\"\"")) {
         		matchedStr = matchedStr.replace("\"\"", "\"");
         	}
         	line.add(matchedStr);
         }
         return line.toArray(new String[1]);
	}

	// this metod converts the rowVal string into various ArcGIS types such that the feature is most-specific typed
    static final Object convertValue(String rowVal, String key, Field[] fields) {
	    if (rowVal == null
	    		|| rowVal.trim().equals("")
	    		|| key == null
	    		|| fields == null) {
	    	return null;
	    }

	    Object value = null;
	    for (Field f : fields) {
	    	if (f.getName().equals(key)) {
			    switch (f.getFieldType()) {
			    case Field.esriFieldTypeInteger:
			    case Field.esriFieldTypeSmallInteger:
			    	try {
						// "12" gives 12. "1A" fails as decimal and is read as hex, giving 26. A
						// string of only decimal digits is never read as hex.
						value = Integer.valueOf(rowVal);
						break;
					} catch (NumberFormatException e) {
					}
			    	// if failed, see if it's a hex
			    	value = new Integer(Integer.parseInt(rowVal, 16));
			    	break;
			    case Field.esriFieldTypeDouble:
			    case Field.esriFieldTypeSingle:
					value = Double.valueOf(rowVal);
			    	break;
			    case Field.esriFieldTypeDate:
			    case Field.esriFieldTypeOID:
				  	try {
						value = Long.valueOf(rowVal);
						break;
					} catch (NumberFormatException e) {
					}
                // No break after a failed Long parse: it falls through, and the raw string is kept
                // instead.
                case Field.esriFieldTypeString:
                case Field.esriFieldTypeGlobalID:
                case Field.esriFieldTypeGUID:
                	value = rowVal;
			    }
			    // Only the first field with a matching name decides the type.
			    break;
	    	}
	    }
	    return value;
	}
}
