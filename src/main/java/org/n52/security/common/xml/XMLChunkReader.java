/*
 * Streams a document once through SAX and rebuilds the XML text of each element whose namespace
 * URI and local name have a registered handler, then hands that text over when the element closes.
 * The inner content handler keeps parallel stacks with one entry per open element: its path of
 * names, its namespace declarations and its handler, or null. A separate stack holds the text
 * being built, with an entry only for elements that have a handler. Each start tag, text run and
 * end tag is appended to every open chunk, so nested handled elements each receive their own
 * complete text. The path handed to handlers is the live stack, which later events change.
 */
package org.n52.security.common.xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Streams an XML document once, telling the handlers of its elements when these open and close. */
public class XMLChunkReader {

	/**
	 * Maps an element name to its handler; adding a second handler for the same name replaces the
	 * first.
	 */
	protected Map m_handlers = new HashMap();

	public void addHandler(QName elementName, XMLChunkHandler handler) {
		m_handlers.put(elementName, handler);
	}

	public void read(InputSource source) throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(source, new ChunkContentHandler());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String startTag(String qName, Attributes atts, Map declarations) {
		StringBuilder tag = new StringBuilder("<").append(qName);
		for (Object entry : declarations.entrySet()) {
			Map.Entry declaration = (Map.Entry) entry;
			String prefix = (String) declaration.getKey();
			// An empty prefix is the default namespace and is written as a bare xmlns attribute.
			tag.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"").append(escape((String) declaration.getValue())).append('"');
		}
		for (int i = 0; i < atts.getLength(); i++) {
			tag.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i))).append('"');
		}
		return tag.append('>').toString();
	}

	private class ChunkContentHandler extends DefaultHandler {

		private LinkedList m_currentXPath = new LinkedList();

		/** the namespace declarations (prefix to URI) of each open element */
		private LinkedList m_scopes = new LinkedList();

		private Map m_nextDeclarations = new LinkedHashMap();

		/** the handler of each open element, null where it has none */
		private LinkedList m_openHandlers = new LinkedList();

		/** the text of each open element that has a handler */
		private LinkedList m_openChunks = new LinkedList();

		private void appendToChunks(String xml) {
			for (Object chunk : m_openChunks) {
				((StringBuilder) chunk).append(xml);
			}
		}

		public void startPrefixMapping(String prefix, String uri) {
			m_nextDeclarations.put(prefix, uri);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// The prefix mappings reported since the last start tag belong to this element, and a
			// fresh map collects those of the next element.
			Map declarations = m_nextDeclarations;
			m_nextDeclarations = new LinkedHashMap();
			m_scopes.add(declarations);
			QName name = new QName(uri, localName);
			m_currentXPath.add(name);
			appendToChunks(startTag(qName, atts, declarations));
			XMLChunkHandler handler = (XMLChunkHandler) m_handlers.get(name);
			m_openHandlers.add(handler);
			if (handler != null) {
				// the chunk's root declares all namespaces in scope, so that it parses alone
				Map inScope = new LinkedHashMap();
				for (Object declared : m_scopes) {
					inScope.putAll((Map) declared);
				}
				// Example: in <a xmlns:p="u"><p:b/></a> with a handler for b, the chunk begins
				// <p:b xmlns:p="u">, even though the declaration sits on a.
				m_openChunks.add(new StringBuilder(startTag(qName, atts, inScope)));
				handler.handleChunkStart(m_currentXPath, name);
			}
		}

		public void characters(char[] ch, int start, int length) {
			appendToChunks(escape(new String(ch, start, length)));
		}

		public void endElement(String uri, String localName, String qName) {
			appendToChunks("</" + qName + ">");
			// The stacks pop in reverse order of startElement, so the path still ends with this
			// element while the handler is told, and loses it only afterwards.
			XMLChunkHandler handler = (XMLChunkHandler) m_openHandlers.removeLast();
			if (handler != null) {
				handler.handleChunkEnd(m_currentXPath, (QName) m_currentXPath.getLast(), m_openChunks.removeLast().toString());
			}
			m_currentXPath.removeLast();
			m_scopes.removeLast();
		}
	}
}
