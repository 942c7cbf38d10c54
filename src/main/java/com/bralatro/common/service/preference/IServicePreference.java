/*
 * Declares the connection settings as getters and setters over credentials, service URL and proxy.
 * JumpCommonCoreSpringUtils reads the service URL when it builds a proxy, and reads the credential
 * and proxy values again for every connection it opens.
 */
package com.bralatro.common.service.preference;

import java.util.List;

/**
 * The service connection settings: service URL, credentials and proxy.
 */
public interface IServicePreference {

	public boolean emptyCredentials();

	public String getOrganizationAndUsername();

	public String getFullyQualifiedUsername();

	public String getServiceUrl();

	public String getPassword();

	public boolean isProxyOn();

	public String getProxyHost();

	public Integer getProxyPort();

	public void setUsername(String username);

	public void setOrganization(String organization);

	public void setPassword(String password);

	public List<String> getFields();

	public String getProxyUsername();

	public String getProxyPassword();

	public void setProxyPassword(String password);

	public void setProxyUsername(String username);
}
