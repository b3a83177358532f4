/*
 * Plain bean for one event sent to the collect server: its type, the session and application it
 * belongs to, the client, and a list of metadata items, all set and read through accessors.
 */
package com.talvivan.collect.model;

import java.util.List;

/**
 * Event sent to the collect server within a session
 */
public class CollectEvent {

	private String eventType;
	private String sessionId;
	private String applicationId;
	private String clientId;
	/**
	 * Unlike in CollectSession, this list stays null until setMetadataItems is called.
	 */
	private List<MetadataItem> metadataItems;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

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

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public List<MetadataItem> getMetadataItems() {
		return metadataItems;
	}

	public void setMetadataItems(List<MetadataItem> metadataItems) {
		this.metadataItems = metadataItems;
	}
}
