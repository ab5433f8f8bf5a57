/*
 * SAX handler that pulls an mOcean ad's link and image address out of a downloaded XML stream. The
 * constructor stores the stream and builds a namespace-aware parser. parse then runs that parser
 * over the stream once and returns the map that endElement fills. Text collects in a buffer that
 * is cleared at every end tag, and the url and img values are copied out as "website" and
 * "imageURL".
 */
package com.velvotro.android.phoenix.advertising.providers;

import com.velvotro.android.phoenix.utility.PMLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PMMOceanParser extends DefaultHandler {
	
	private InputStream _inputStream;
	private SAXParser _parser;
	/**
	 * Shared by all instances and filled once by the static block. It maps element local names to
	 * the codes that endElement switches on.
	 */
	private static Hashtable<String, Short> _elementList = new Hashtable<String, Short>();
	private StringBuffer _characters;
	private HashMap<String, String> _output = new HashMap<String, String>();
	
	private static final short ELEMENT_CLICK_URL = 2;
	private static final short ELEMENT_IMAGE = 3;
	
	
	static {
		_elementList.put("url", ELEMENT_CLICK_URL);
		_elementList.put("img", ELEMENT_IMAGE);
	}
	
	public PMMOceanParser(InputStream data) {
		_inputStream = data;
		
		try {
			if(_parser == null) {
				// Namespace-aware, so that endElement gets the element's local name on every parser
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				_parser = factory.newSAXParser();
				// Keep external entities out of the downloaded ad XML
				try {
					_parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
					_parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch(SAXException ignored) {
				}
			}
			
		} catch(SAXException ex) {
			System.out.println("SAXException: " + ex);
			ex.printStackTrace();
		} catch(ParserConfigurationException ex) {
			System.out.println("ParseConfigurationException: " + ex);
			ex.printStackTrace();
		}		
	}
	
	/**
	 * On a parse failure the error is logged and the map is still returned, holding whatever
	 * elements closed before the failure. If the parser could not be built, the map comes back
	 * empty.
	 */
	public HashMap<String, String> parse() {
		try {
			if(_parser != null) {
				_characters = new StringBuffer();
				_parser.parse(_inputStream, this);
			}
		} catch(Exception ex) {
			PMLog.e("PMMOceanParser/parse: Exception parsing xml content from mOcean", ex);
		}

		
		
		return _output;
	}
	
	
	@Override
	public void endDocument() throws SAXException {}

	@Override
	public void startDocument() throws SAXException {}
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
	}
	
	@Override
	public void characters(char[] buf, int offset, int length) throws SAXException {
		_characters.append(buf, offset, length);
	}
	
	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		if(_elementList.containsKey(name)) {
			short val = _elementList.get(name);
			switch(val) {
			case ELEMENT_CLICK_URL:				
				_output.put("website", _characters.toString());
				break;
			case ELEMENT_IMAGE:
				_output.put("imageURL", _characters.toString());
				break;
			}
		}
		_characters.setLength(0);
	}

}
