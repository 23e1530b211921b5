package org.n52.security.service.pdp.xacml;

import org.w3c.dom.Element;

/** A policy decision point for XACML 1.0 requests. */
public interface XACML1DecisionService {

	/** @return the XACML 1.0 Response to an XACML 1.0 Request */
	Element evaluate(Element request);

	/** Loads the policies again. */
	void update();
}
