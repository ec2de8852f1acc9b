/*
 * Runs a WMS GetCapabilities request. The constructor splits any query string off the service URL
 * into extra parameters and checks the request. execute merges those parameters over the request's
 * own, opens the stream, and parses it with a CapabilitiesHandler on a SAX reader whose
 * external-entity features are turned off. It returns the WmsService the handler built.
 */
package com.esri.core.internal.tasks.b;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CapabilitiesTask extends ServiceTask<WmsService> {

	private static final long serialVersionUID = 1L;

	private String serviceBaseUrl = null;
	private Map<String,String> extraParams = null;
	public CapabilitiesTask(CapabilitiesRequest request, String serviceUrl, UserCredentials userCredentials) {
		this(request, serviceUrl, userCredentials, null);

	}

	public CapabilitiesTask(CapabilitiesRequest request, String serviceUrl,
			UserCredentials userCredentials,
			TaskListener<WmsService> listener) {
		super(request, serviceUrl, userCredentials, listener);
		
		// For example, "base?map=a&x=1" gives serviceBaseUrl "base" and extraParams {map=a, x=1}.
		// A pair without '=' or without a value gets an empty value.
		if(serviceURL.contains("?")){
			String[] parts = serviceURL.split("\\?", 2);
			serviceBaseUrl = parts[0];
			// Only the first '?' splits the URL; later ones stay inside the query values.
			if (parts.length == 2 && parts[1].length() > 0){
				String[] extraParamsList = parts[1].split("&");
				extraParams = new HashMap<String, String>();
				for(int i = 0; i < extraParamsList.length; i++){
					String[] extraParamParts = extraParamsList[i].split("=");
					extraParams.put(extraParamParts[0], extraParamParts.length > 1 ? extraParamParts[1] : "");
				}
			}
		}
		
		// The checks run after super and after the URL split.
		if(request == null)
			throw new EsriServiceException("The WMS get capabilities task requires input parameters");
		if(!request.validate())
			throw new EsriServiceException("At least one parameter is missing or incorrect. The parameter might be version number, layer names, spatial reference, bounds, width or height. ");

	}
	
	
	@Override
	public WmsService execute() throws Exception {
		
		Map<String,String> requestParams = actionInput.generateRequestParams();
		// putAll overwrites same-named keys, so parameters from the URL win over the request's
		// own.
		if(extraParams!=null) requestParams.putAll(extraParams);
		// After a split, the request goes to the base URL without its query string.
		InputStream stream = TokenAwareRequestHandler.getStream(serviceBaseUrl==null?serviceURL:serviceBaseUrl, requestParams, getServiceCredentials());
		try {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		disableExternalEntities(reader);
		CapabilitiesHandler capabilitiesHandler = new CapabilitiesHandler();
		reader.setContentHandler(capabilitiesHandler);
		InputSource source = new InputSource();
        // Supplying a character stream fixes decoding to UTF-8 rather than the document's declared
        // encoding.
        source.setCharacterStream(new InputStreamReader(stream,"UTF-8"));
        reader.parse(source);
        return capabilitiesHandler.getCapabilities();
		} finally {
			stream.close();
		}
	}

	/**
	 * Keeps the parser from resolving external entities and DTDs referenced by the service response.
	 */
	private static void disableExternalEntities(XMLReader reader) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				reader.setFeature(feature, false);
			} catch (SAXException e) {
				// feature not supported by this parser
			}
		}
	}

}
