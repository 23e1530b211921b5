/*
 * Turns a DOM node into XML text with a new Transformer on each call, set up from the options held
 * since construction. serializeToString collects the output of serialize in a StringWriter, and
 * serialize applies two settings: whether to omit the XML declaration, and an output encoding when
 * one is given.
 */
package org.n52.security.common.xml;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** Writes DOM nodes as XML text; a failure is thrown unchecked. */
public class DOMSerializer {

	protected DOMSerializerOptions m_options;

	protected DOMSerializer(DOMSerializerOptions options) {
		m_options = options;
	}

	public static DOMSerializer createNew() {
		return createNew(DOMSerializerOptions.getDefaultOptions());
	}

	public static DOMSerializer createNew(DOMSerializerOptions options) {
		return new DOMSerializer(options);
	}

	public String serializeToString(Node node) {
		StringWriter writer = new StringWriter();
		serialize(node, writer);
		return writer.toString();
	}

	public void serialize(Node node, Writer writer) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, m_options.m_omitXMLDeclaration ? "yes" : "no");
			// With no encoding set, the Transformer keeps its own default, and the Writer still
			// receives characters rather than bytes.
			if (m_options.m_encoding != null) {
				transformer.setOutputProperty(OutputKeys.ENCODING, m_options.m_encoding);
			}
			transformer.transform(new DOMSource(node), new StreamResult(writer));
		} catch (Exception e) {
			throw new IllegalStateException("Could not serialize XML! Msg: " + e, e);
		}
	}
}
