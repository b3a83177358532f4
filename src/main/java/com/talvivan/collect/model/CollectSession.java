/*
 * Plain bean describing a client session for the collect server. It holds the session, application
 * and client identifiers, the application version, the client type, the operating system name and
 * version, the device addresses and a metadata list. The list starts empty and can be filled in
 * place through its getter; every other field stays null until its setter runs.
 */
package com.talvivan.collect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Session of a client on the collect server: who it is, where it runs and its metadata
 */
public class CollectSession {

	private String sessionId;
	private String applicationId;
	private String applicationVersion;
	private String clientId;
	private ClientType clientType;
	private String osName;
	private String osVersion;
	/**
	 * Held as a single String, so a list of addresses, such as NetworkUtil returns, has to be
	 * joined into one text before it is set.
	 */
	private String ipList;
	/**
	 * Starts empty, since CollectClient adds the system properties to it.
	 */
	private List<MetadataItem> metadataItems = new ArrayList<>();

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getIpList() {
		return ipList;
	}

	public void setIpList(String ipList) {
		this.ipList = ipList;
	}

	public List<MetadataItem> getMetadataItems() {
		return metadataItems;
	}

	public void setMetadataItems(List<MetadataItem> metadataItems) {
		// Replaces the whole list; passing null here makes getMetadataItems return null despite
		// the initial empty list.
		this.metadataItems = metadataItems;
	}
}
