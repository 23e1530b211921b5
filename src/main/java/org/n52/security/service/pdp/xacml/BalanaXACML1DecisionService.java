/*
 * Answers XACML 1.0 requests with a Balana PDP built from the policies at one location. update
 * resolves the location, builds a new PDP and stores it in the volatile field. Each evaluate call
 * reads that field once, so a call that is already running keeps the PDP it read, while later
 * calls see the new one. evaluate turns the request element into a Balana request and rejects one
 * that lacks a subject, resource or action. It then reparses the encoded response into a DOM
 * element in the XACML 1.0 context namespace.
 */
package org.n52.security.service.pdp.xacml;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.n52.security.common.xml.DOMParser;
import org.w3c.dom.Element;
import org.wso2.balana.PDP;
import org.wso2.balana.PDPConfig;
import org.wso2.balana.ParsingException;
import org.wso2.balana.ctx.AbstractResult;
import org.wso2.balana.ctx.ResponseCtx;
import org.wso2.balana.ctx.Status;
import org.wso2.balana.ctx.xacml2.RequestCtx;
import org.wso2.balana.ctx.xacml2.Result;
import org.wso2.balana.finder.AttributeFinder;
import org.wso2.balana.finder.PolicyFinder;
import org.wso2.balana.finder.impl.FileBasedPolicyFinderModule;
import org.xml.sax.InputSource;

/** The decision service on the Balana engine, with the policies at <code>policyLocation</code>: a classpath resource, file or folder. */
public class BalanaXACML1DecisionService implements XACML1DecisionService {

	private static final Logger LOG = Logger.getLogger(BalanaXACML1DecisionService.class);

	protected String m_policyLocation;

	protected volatile PDP m_pdp;

	public BalanaXACML1DecisionService(Map properties) {
		m_policyLocation = (String) properties.get("policyLocation");
		update();
	}

	public void update() {
		String location = m_policyLocation;
		// A location found on the classpath as a plain file becomes a file-system path for the
		// file-based finder. Otherwise, such as a jar entry or a location not found on the
		// classpath, the string is used as given.
		URL resource = getClass().getResource(location);
		if ((resource != null) && "file".equals(resource.getProtocol())) {
			try {
				location = new File(resource.toURI()).getPath();
			} catch (Exception e) {
				throw new IllegalStateException("Invalid policy location <" + resource + ">! Msg: " + e, e);
			}
		}
		PolicyFinder policyFinder = new PolicyFinder();
		policyFinder.setModules(Collections.singleton(new FileBasedPolicyFinderModule(Collections.singleton(location))));
		m_pdp = new PDP(new PDPConfig(new AttributeFinder(), policyFinder, null));
		LOG.info("Policies loaded from <" + location + ">");
	}

	public Element evaluate(Element request) {
		ResponseCtx response;
		try {
			RequestCtx requestCtx = RequestCtx.getInstance(request);
			// Balana takes a Request without these, though an XACML 1.0 Request must have them
			if (requestCtx.getSubjects().isEmpty() || (requestCtx.getResource() == null) || (requestCtx.getAction() == null)) {
				throw new ParsingException("A Request needs a Subject, a Resource and an Action");
			}
			response = m_pdp.evaluate(requestCtx);
		} catch (ParsingException e) {
			LOG.warn("Invalid XACML request! Msg: " + e);
			// A malformed or incomplete request gets an Indeterminate result carrying the
			// syntax-error status and the parser's message, so the caller receives a Response
			// instead of an exception.
			Status status = new Status(Collections.singletonList(Status.STATUS_SYNTAX_ERROR), e.getMessage());
			response = new ResponseCtx(new Result(AbstractResult.DECISION_INDETERMINATE, status));
		}
		// Balana writes the Response in no namespace or in the XACML 3.0 one, its content unprefixed
		String xml = response.encode().replaceFirst("<Response[^>]*>", "<Response xmlns=\"urn:oasis:names:tc:xacml:1.0:context\">");
		return DOMParser.createNew().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}
}
