/*
 * Holds the state of one client session: an id, creation and last-access times, new and deleted
 * flags, details of the most recent request (agent, API version, interface, method, client IP,
 * data format) and a map of named properties. Nothing in the class updates the times or the
 * last-request fields itself; callers set them through the setters. Properties are written through
 * putProperty and read through getProperty, hasProperty, getAttributeNames or the read-only
 * getProperties view. The class is Serializable, but the deleted flag is transient, so a
 * deserialized copy reads as not deleted.
 */
package com.brimeno.core.client.module.vo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 会话对象
 */
public class ClientSession implements Serializable{
	
	/**
	 * Reported by isNew and set only through setNew; it stays false until a caller sets it.
	 */
	private boolean		newFlag;

	/**
	 * 最后一次请求的
	 */
	private String		lastAgent;
	/**
	 * 最后一次请求的
	 */
	private String		lastAPIVersion;
	/**
	 * 最后一次请求的
	 */
	private String		lastAccessIntf;
	/**
	 * 最后一次请求的
	 */
	private String		lastAccessMethod;
	/**
	 * 最后一次请求的
	 */
	private String		lastClientIP;
	/**
	 * 最后一次请求的
	 */
	private String		lastDataFormat;
	/**
	 * Transient, so serialization drops it and a deserialized session reads false whatever was set
	 * before.
	 */
	private transient boolean					deleted = false;
	/**
	 * Raw map keyed by property name; putProperty never stores a null value, so hasProperty and a
	 * non-null getProperty agree for entries added through it.
	 */
	private HashMap	properties		= new HashMap();
	
	private String			sessionId;
	private Date creationTime;
	private Date	lastAccessTime;
	
	
	
	public ClientSession() {
	}

	public ClientSession(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Returns the map's live key set, so removing a name from it also removes that property from
	 * the session.
	 */
	public Collection getAttributeNames() {
		return properties.keySet();
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public String getLastAPIVersion() {
		return lastAPIVersion;
	}

	public String getLastAccessIntf() {
		return lastAccessIntf;
	}

	public String getLastAccessMethod() {
		return lastAccessMethod;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public String getLastAgent() {
		return lastAgent;
	}

	public String getLastClientIP() {
		return lastClientIP;
	}

	public String getLastDataFormat() {
		return lastDataFormat;
	}

	/**
	 * The wrapper rejects writes but still reflects later putProperty calls, because it wraps the
	 * map itself, not a copy.
	 */
	public Map getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * @return Returns the sessionId.
	 */
	public String getSessionId() {
		return sessionId;
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	/**
	 * @return Returns the deleted.
	 */
	public boolean isDeleted() {
		return deleted;
	}

	public boolean isNew() {
		return newFlag;
	}

	/**
	 * A null value removes the name instead of storing null. Either way the previous value is
	 * returned, e.g. putProperty("a", null) after putProperty("a", "x") returns "x" and
	 * hasProperty("a") is then false.
	 */
	public Object putProperty(String name, Object value) {
		return (value == null) ? properties.remove(name) : properties.put(name,
				value);
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @param deleted
	 *            The deleted to set.
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setLastAPIVersion(String lastAPIVersion) {
		this.lastAPIVersion = lastAPIVersion;
	}

	public void setLastAccessIntf(String lastAccessIntf) {
		this.lastAccessIntf = lastAccessIntf;
	}

	public void setLastAccessMethod(String lastAccessMethod) {
		this.lastAccessMethod = lastAccessMethod;
	}

	public void setLastAccessTime(Date lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public void setLastAgent(String lastAgent) {
		this.lastAgent = lastAgent;
	}

	public void setLastClientIP(String lastClientIP) {
		this.lastClientIP = lastClientIP;
	}

	public void setLastDataFormat(String lastDataFormat) {
		this.lastDataFormat = lastDataFormat;
	}

	public void setNew(boolean b) {
		newFlag = b;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
