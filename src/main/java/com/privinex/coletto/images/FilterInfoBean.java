/*
 * Plain holder describing one image filter, filled through setters and read through getters. Its
 * string fields start as empty strings, while order stays null until setOrder is called. The order
 * list is stored and returned as the same instance, so a change made through either side is seen
 * by both.
 */
package com.privinex.coletto.images;

import java.util.List;

public class FilterInfoBean {

	private int sortId = 0;
	private String sampleResourceName = "";
	private String displayName = "";
	private String toneCurveFileName = "";
	private String imageName = "";
	private List<Integer> order;

	public FilterInfoBean() {

	}

	public void setSortId(int id) {
		sortId = id;
	}

	public void setSampleResourceName(String resource) {
		sampleResourceName = resource;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public void setToneCurveFileName(String toneCurveName) {
		toneCurveFileName = toneCurveName;
	}

	public void setOrder(List<Integer> order) {
		this.order = order;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getToneCurveFileName() {
		return toneCurveFileName;
	}

	public String getImageName() {
		return imageName;
	}

	public List<Integer> getOrder() {
		return order;
	}

}
