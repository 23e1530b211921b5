/*
 * Runs the web application from src/main/webapp in an embedded Jetty and talks to the PDP servlet
 * over HTTP. Before the server starts, a second servlet named Other is added, and the
 * configuration has no service for it. call posts the body when there is one and returns status,
 * content type and body. request builds an XACML request, and decisions pulls the Decision values
 * out of an answer.
 */
package org.n52.security.service.pdp.xacml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Scanner;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.service.config.ServiceConfig;

public class ServletXACML1SOAPDecisionServiceTest {

	private static final String CTX = " xmlns=\"urn:oasis:names:tc:xacml:1.0:context\"";

	private static final String PDP = " xmlns=\"http://52North.org/security/decisionservice\"";

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String UPDATED = "200 text/plain;charset=utf-8\nUpdate called!";

	/**
	 * Port 0 lets the system pick a free port, and call reads the port actually bound from the
	 * first connector.
	 */
	private static Server s_server = new Server(0);

	private static WebAppContext s_webapp = new WebAppContext("src/main/webapp", "/");

	@BeforeClass
	public static void startWebApp() throws Exception {
		s_webapp.addServlet(new ServletHolder("Other", ServletXACML1SOAPDecisionService.class), "/other/*");
		s_server.setHandler(s_webapp);
		s_server.start();
	}

	/** @return the status, the content type, a line break and the body of the answer */
	private static String call(String path, String body) throws Exception {
		int port = ((ServerConnector) s_server.getConnectors()[0]).getLocalPort();
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/PDP" + path).openConnection();
		if (body != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// For status 400 and above the body is in the error stream. The \A delimiter makes Scanner
		// return the whole body as one token.
		return con.getResponseCode() + " " + con.getContentType() + "\n"
				+ new Scanner(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private static String request(String namespace, String subject, String action) {
		String attribute = "<Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:%s\" DataType=\"http://www.w3.org/2001/XMLSchema#string\">"
				+ "<AttributeValue>%s</AttributeValue></Attribute>";
		// The three pairs of format arguments fill the Subject, Resource and Action attributes.
		// For example, request(CTX, "bob", "read") gives subject-id bob, resource-id doc and
		// action-id read, and an empty namespace leaves the Request in no namespace.
		return String.format("<Request%s><Subject>" + attribute + "</Subject><Resource>" + attribute + "</Resource><Action>" + attribute
				+ "</Action></Request>", namespace, "subject:subject-id", subject, "resource:resource-id", "doc", "action:action-id", action);
	}

	/** @return the Decisions of the answer, separated by blanks */
	private static String decisions(String xml) {
		// Each lazy match up to a Decision element becomes its value and a blank, and any rest
		// without a Decision becomes one blank, so trim leaves a string such as "Permit Deny".
		return xml.replaceAll("(?s).*?<Decision>(\\w+)</Decision>|.+", "$1 ").trim();
	}

	@Test
	public void getWsdlAndGreeting() throws Exception {
		assertTrue(call("/?wsdl", null).startsWith("200 text/xml\n<?xml"));
		assertTrue(call("/wsdl", null).contains("<soap:address location=\"http://localhost:8080/PDP\"/>"));
		assertTrue(call("/other", null).endsWith("\nThis is the PDP Service (SOAP or plain XACML 1-XML) endpoint!"));
	}

	@Test
	public void getResetReloadsPolicies() throws Exception {
		String bobReads = request(CTX, "bob", "read");
		assertEquals("NotApplicable", decisions(call("", bobReads)));
		Path policy = Paths.get(getClass().getResource("/policies/policy.xml").toURI());
		Path bobPolicy = policy.resolveSibling("bob.xml");
		// Writes a copy of policy.xml with alice replaced by bob beside it, so after a reset bob
		// is permitted. The finally block deletes the copy, and the last reset brings bob back to
		// NotApplicable.
		Files.write(bobPolicy, new String(Files.readAllBytes(policy), "UTF-8").replace("alice", "bob").getBytes("UTF-8"));
		try {
			assertEquals(UPDATED, call("/?reset", null));
			assertEquals("Permit", decisions(call("", bobReads)));
		} finally {
			Files.delete(bobPolicy);
		}
		assertEquals(UPDATED, call("/reset", null));
		assertEquals("NotApplicable", decisions(call("", bobReads)));
	}

	@Test
	public void initFailsWithoutDecisionService() throws Exception {
		try {
			s_webapp.getServletHandler().getServlet("Other").getServlet();
			fail();
		} catch (ServletException e) {
			assertTrue(e.getCause().getMessage().startsWith("no service with name <Other>"));
		}
		try {
			// HashMap has a public constructor taking a Map, so the ServiceConfig yields an
			// instance. That instance is no XACML1DecisionService, so init must throw.
			new ServletXACML1SOAPDecisionService().init(s_webapp.getServletHandler().getServlet("PDP").getServlet().getServletConfig(),
					new ServiceConfig("java.util.HashMap", new HashMap()), null);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().endsWith("is not a <" + XACML1DecisionService.class.getName() + ">"));
		}
	}

	@Test
	public void postSoapRequestSet() throws Exception {
		// The envelope mixes one Request prefixed x, with x bound to the context namespace on the
		// envelope, and unprefixed ones, and the third subject holds an escaped ampersand. The
		// answers come back in order.
		String answer = call("", "<s:Envelope xmlns:s=\"" + SOAP + "\"" + CTX.replace("xmlns", "xmlns:x") + "><s:Body><RequestSet"
				+ PDP + ">" + request("", "alice", "read").replaceAll("<(/?)", "<$1x:") + request(CTX, "alice", "delete")
				+ request(CTX, "bob &amp; co", "read") + "</RequestSet></s:Body></s:Envelope>");
		assertTrue(answer, answer.startsWith("200 text/xml;charset=utf-8\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"" + SOAP
				+ "\"><Body><ResponseSet" + PDP + "><Response" + CTX + ">"));
		assertTrue(answer.endsWith("</Response></ResponseSet></Body></Envelope>"));
		assertEquals("Permit Deny NotApplicable", decisions(answer));
	}

	@Test
	public void postPlainRequests() throws Exception {
		assertTrue(call("", request(CTX, "alice", "read")).startsWith("200 text/xml;charset=utf-8\n<Response" + CTX + "><Result><Decision>Permit<"));
		assertEquals("Deny", decisions(call("", request("", "alice", "delete"))));
	}

	@Test
	public void postInvalidRequestInRequestSet() throws Exception {
		// Only the first Request loses its Subject, so it alone gets Indeterminate with a
		// syntax-error status.
		String answer = call("", "<RequestSet" + PDP + ">" + request(CTX, "", "read").replaceFirst("<Subject>.*</Subject>", "") + request(CTX, "alice", "read") + "</RequestSet>");
		assertEquals("Indeterminate Permit", decisions(answer));
		assertTrue(answer.contains("<StatusCode Value=\"urn:oasis:names:tc:xacml:1.0:status:syntax-error\"/>"));
	}

	@Test
	public void postReset() throws Exception {
		String response = "<ResetResponse" + PDP + " success=\"true\" />";
		assertTrue(call("", "<Reset" + PDP + "/>").endsWith("\n" + response));
		assertTrue(call("", "<Envelope xmlns=\"" + SOAP + "\"><Body><Reset" + PDP + "/></Body></Envelope>").endsWith("<Body>" + response + "</Body></Envelope>"));
	}

	@Test
	public void postNotWellFormed() throws Exception {
		// A body cut off after the Subject start tag gives status 500 and ends with I/O Error.
		assertTrue(call("", "<Request" + CTX + "><Subject>").matches("500 (?s).*\nI/O Error"));
	}
}
