package org.n52.security.common.xml;

import java.util.List;

import javax.xml.namespace.QName;

/** An {@link XMLChunkHandler} that does nothing; extend it and override what you need. */
public class XMLChunkHandlerAdapter implements XMLChunkHandler {

	public void handleChunkStart(List currentXPath, QName handlerQName) {
	}

	public void handleChunkEnd(List currentXPath, QName handlerQName, String xmlChunk) {
	}
}
