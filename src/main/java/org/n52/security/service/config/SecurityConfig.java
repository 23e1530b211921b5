package org.n52.security.service.config;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The services of a security-config document, each with its class and properties. */
public class SecurityConfig {

	protected Map m_services = new HashMap();

	public SecurityConfig(Document config) {
		NodeList services = config.getElementsByTagName("service");
		for (int i = 0; i < services.getLength(); i++) {
			Element service = (Element) services.item(i);
			Map properties = new HashMap();
			NodeList propertyElements = service.getElementsByTagName("property");
			for (int j = 0; j < propertyElements.getLength(); j++) {
				Element property = (Element) propertyElements.item(j);
				properties.put(property.getAttribute("name"), property.getTextContent().trim());
			}
			m_services.put(service.getAttribute("name"), new ServiceConfig(service.getAttribute("class"), properties));
		}
	}

	/** @return the service of that name, or null if there is none. */
	public ServiceConfig getServiceConfig(String name) {
		return (ServiceConfig) m_services.get(name);
	}
}
