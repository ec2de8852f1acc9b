/*
 * Turns a WMS service exception report, read by a SAX parser, into a RuntimeException. The handler
 * stays idle until a ServiceExceptionReport element opens. From then on, each nested element's
 * code attribute and each trimmed text chunk are appended to messages, each followed by ';'.
 * Closing the report throws the collected text, which ends the parse. The static attribute helpers
 * are also used by WmsLayer to read bounding box attributes.
 */
package com.esri.core.internal.tasks.b;

import java.io.Serializable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the messages of a WMS ServiceExceptionReport and throws them as a
 * RuntimeException when the report ends.
 */
public class ServiceExceptionParser extends DefaultHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	public static boolean verbose = false;

	/**
	 * Names of the open elements with the innermost on top; endElement pops the name pushed by the
	 * matching startElement.
	 */
	private Stack<String> elements = new Stack<String>();

	/**
	 * Null outside a report, which is what switches collection off in startElement and characters.
	 */
	private String messages = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		String name = elementName(uri, localName, qName);
		elements.push(name);
		if ("ServiceExceptionReport".equals(name)) {
			messages = "";
		} else if (messages != null) {
			this.recordCodeAttribute(attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The popped name, not the one passed in, decides whether the report has ended.
		String name = elements.pop();
		if (!name.equals(elementName(uri, localName, qName))) {
			// mismatched start and end element names are ignored
		}
		if ("ServiceExceptionReport".equals(name)) {
			String tmp = messages;
			// Reset before throwing so a reused handler starts idle again.
			messages = null;
			throw new RuntimeException(tmp);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Whitespace between elements trims to an empty string and still adds a bare ';'.
		String val = new String(ch, start, length).trim();
		if (messages != null) {
			this.appendMessage(val);
		}
	}

	private void recordCodeAttribute(Attributes attributes) {
		String tmp = getAttributeValue(attributes, "code");

		if (tmp != null) {
			messages += "code:" + tmp + ";";
		}
	}

	private void appendMessage(String message) {
		this.messages += message + ";";
	}

	protected String elementName(String uri, String localName, String qname) {
		return "".equals(uri) ? qname : localName;
	}

	protected static String getAttributeValue(Attributes attributes, String key) {
		String result = null;
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getLocalName(i).equals(key)) {
					result = attributes.getValue(i);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Result slots line up with keys by index; a key with no matching local name stays null, and
	 * the first matching attribute wins.
	 */
	protected static String[] getAttributeValues(Attributes attributes, String... keys) {
		String[] result = new String[keys.length];
		if (attributes != null) {
			for (int i = 0; i < keys.length; i++) {
				for (int j = 0; j < attributes.getLength(); j++) {
					if (attributes.getLocalName(j).equals(keys[i])) {
						result[i] = attributes.getValue(j);
						break;
					}
				}
			}
		}
		return result;
	}

}
