/*
 * Parses the security configuration from a web application resource on each init. It then calls
 * the subclass's three-argument init with the service entry named after this servlet and the whole
 * configuration.
 */
package org.n52.security.service.config.support;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.n52.security.common.xml.DOMParser;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.xml.sax.InputSource;

/** A servlet that gets the service of its name (null if none) from the security configuration. */
public abstract class AbstractSecurityServiceServlet extends HttpServlet {

	public static final String SECURITY_CONFIG_PATH = "/WEB-INF/security-config.xml";

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		SecurityConfig secConfig;
		// The stream is closed once parsed. A missing resource ends init with a ServletException,
		// and unparsable XML escapes as the parser's IllegalArgumentException.
		try (InputStream in = servletConfig.getServletContext().getResourceAsStream(SECURITY_CONFIG_PATH)) {
			if (in == null) {
				throw new ServletException("Missing security configuration <" + SECURITY_CONFIG_PATH + ">!");
			}
			secConfig = new SecurityConfig(DOMParser.createNew().parse(new InputSource(in)));
		} catch (IOException e) {
			throw new ServletException(e);
		}
		// super.init ran first, so getServletName already reads the config that was passed in.
		init(servletConfig, secConfig.getServiceConfig(getServletName()), secConfig);
	}

	protected abstract void init(ServletConfig servletConfig, ServiceConfig serviceConfig, SecurityConfig secConfig);
}
