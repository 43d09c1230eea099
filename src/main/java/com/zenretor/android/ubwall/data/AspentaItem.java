/*
 * Wraps one list entry that may be a Device, a Group or a String, and answers what kind of entry
 * it is by checking the runtime class of the held object. A String entry counts as a header. A
 * Device is further split by its device class into the two device kinds. getName and getPicture
 * pick the matching accessor for each kind, and return null for a null object or an unmatched
 * kind.
 */
package com.zenretor.android.ubwall.data;

public class AspentaItem {
	private Object obj=null;
	
	public AspentaItem(Object obj) {
		this.obj=obj;
	}
	
	public boolean isUbTrackDevice() {
		boolean ret=false;
		if(obj!=null && obj instanceof Device) {
			Device dev=(Device)obj;
			if(dev.getDeviceClass()==DataAccess.CLASSTYPE.UBTRACK) {
				ret=true;
			}
		}
		return ret;
	}
	
	public boolean isHeader() {
		boolean ret=false;
		if(obj!=null && obj instanceof String) {
			ret=true;
		}
		return ret;
	}
	
	public boolean isUbGateDevice() {
		boolean ret=false;
		if(obj!=null && obj instanceof Device) {
			Device dev=(Device)obj;
			if(dev.getDeviceClass()==DataAccess.CLASSTYPE.UBGATE) {
				ret=true;
			}
		}
		return ret;
	}
	
	public boolean isUbGateGroup() {
		boolean ret=false;
		if(obj!=null && obj instanceof Group) {
			ret=true;
		}
		return ret;
	}
	
	/**
	 * Casts without a type check, so call it only after isUbTrackDevice returns true (and
	 * getUbGateDevice only after isUbGateDevice). A Group or String entry would throw
	 * ClassCastException here.
	 */
	public Device getUbTrackDevice() {
		return (Device)obj;
	}
	
	public Device getUbGateDevice() {
		return (Device)obj;
	}
	
	public Device getDevice() {
		Device dev=null;
		if(obj!=null && obj instanceof Device) {
			return (Device) obj;
		}
		return dev;
	}
	
	public Group getUbGateGroup() {
		Group group=null;
		if(obj!=null && obj instanceof Group) {
			return (Group)obj;
		}
		return group;
	}
	
	public String getName() {
		String name=null;
		if(obj!=null) {
			if(obj instanceof Device) {
				name=((Device)obj).getName();
			}
			else if(obj instanceof Group) {
				name=((Group)obj).getName();
			}
			else if(obj instanceof String) {
				name=(String)obj;
			}
		}
		return name;
	}

	public String getPicture() {
		String picture=null;
		if(obj!=null) {
			if(obj instanceof Device) {
				picture=((Device)obj).getPicture();				
			}
			else if(obj instanceof Group) {
				picture=((Group)obj).getPictureURL();
			}
		}
		return picture;
	}
}
