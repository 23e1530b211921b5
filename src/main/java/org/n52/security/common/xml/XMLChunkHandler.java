package org.n52.security.common.xml;

import java.util.List;

import javax.xml.namespace.QName;

/** Told by the {@link XMLChunkReader} when an element it is registered for opens and closes. */
public interface XMLChunkHandler {

	void handleChunkStart(List currentXPath, QName handlerQName);

	void handleChunkEnd(List currentXPath, QName handlerQName, String xmlChunk);
}
