/*
 * Wraps an array of PNG characteristics descriptors so it can move to and from a bare JSON array.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

public class DisplayPNGCharacteristicsDescriptors {
	private DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors;
	
	/**
	 * Static factory, not an instance method: it parses a JSON array into descriptors and returns
	 * a new wrapper holding them.
	 */
	public static DisplayPNGCharacteristicsDescriptors fromJSON(String json) {
		DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors = GJson.gson.fromJson(json, DisplayPNGCharacteristicsDescriptor[].class);
		DisplayPNGCharacteristicsDescriptors obj = new DisplayPNGCharacteristicsDescriptors();
		obj.setDisplayPNGCharacteristicsDescriptors(displayPNGCharacteristicsDescriptors);
		return obj;
	}
	
	public DisplayPNGCharacteristicsDescriptor[] getDisplayPNGCharacteristicsDescriptors() {
		return displayPNGCharacteristicsDescriptors;
	}
	
	public void setDisplayPNGCharacteristicsDescriptors(DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors) {
		this.displayPNGCharacteristicsDescriptors = displayPNGCharacteristicsDescriptors;
	}
	
	/**
	 * Serializes only the array, not the wrapper, so the output has the same bare-array shape that
	 * fromJSON reads.
	 */
	public String toJSON() {
		return GJson.gson.toJson(displayPNGCharacteristicsDescriptors);
	}
}
