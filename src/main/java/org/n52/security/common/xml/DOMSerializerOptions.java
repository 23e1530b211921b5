package org.n52.security.common.xml;

/** Options of a {@link DOMSerializer}; each setter returns the options so that they chain. */
public class DOMSerializerOptions {

	protected boolean m_omitXMLDeclaration;

	protected String m_encoding;

	public static DOMSerializerOptions getDefaultOptions() {
		return new DOMSerializerOptions();
	}

	public DOMSerializerOptions omitXMLDeclaration() {
		m_omitXMLDeclaration = true;
		return this;
	}

	public DOMSerializerOptions encodingUTF8() {
		m_encoding = "UTF-8";
		return this;
	}
}
