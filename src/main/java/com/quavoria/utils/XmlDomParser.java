package com.quavoria.utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses small XML snippets, such as marked-up comment texts, into DOM documents.
 */
public class XmlDomParser {

	/**
	 * Created lazily, under the class lock taken by getInstance.
	 */
	private static XmlDomParser instance = null;

	private final DocumentBuilderFactory factory;

	public static synchronized XmlDomParser getInstance() {
		if (instance == null) {
			instance = new XmlDomParser();
		}
		return instance;
	}

	private XmlDomParser() {
		// The factory keeps its default settings, so parsing is neither namespace aware nor
		// validating.
		factory = DocumentBuilderFactory.newInstance();
	}

	/**
	 * A builder is made per call, because DocumentBuilder is not thread safe.
	 */
	public Document getDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Malformed text throws SAXException. A null string fails when the reader is built.
		return builder.parse(new InputSource(new StringReader(xml)));
	}
}
