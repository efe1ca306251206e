/*
 * Mutable holder for a service's id, name and type, all as strings; the accessors neither check
 * nor convert values, and unset fields read as null.
 */
package com.zenrivio.metadata;

public class ServiceMeta {

	private String serviceId;
	
	private String serviceName;
	
	private String serviceType;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
	
}
