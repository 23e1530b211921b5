package org.n52.security.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Namespace-aware parser of XML documents into DOM; a failure is thrown unchecked. */
public class DOMParser {

	public static DOMParser createNew() {
		return new DOMParser();
	}

	public Document parse(InputSource source) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse XML! Msg: " + e, e);
		}
	}
}
