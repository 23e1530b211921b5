package org.n52.security.service.config;

import java.util.Map;

/** One service of the security configuration: its class and its properties. */
public class ServiceConfig {

	protected String m_className;

	protected Map m_properties;

	protected Object m_instance;

	public ServiceConfig(String className, Map properties) {
		m_className = className;
		m_properties = properties;
	}

	/** @return the property names mapped to their values. */
	public Map getProperties() {
		return m_properties;
	}

	/** @return the service, created once through its public constructor that takes the properties. */
	public synchronized Object getInstance() {
		if (m_instance == null) {
			try {
				m_instance = Class.forName(m_className).getConstructor(Map.class).newInstance(m_properties);
			} catch (Exception e) {
				throw new IllegalStateException("Could not create service <" + m_className + ">! Msg: " + e, e);
			}
		}
		return m_instance;
	}
}
