/*
 * Holds twelve int quality metrics for one country's link and address data, each starting at zero.
 * Every setter overwrites its field and none adds or compares, so callers that want a running
 * total or a maximum must compute it before setting.
 */
package com.fenvovel.search.geocoding.db.tracker;

public class TnGeoDBQualityIndex {
	private int count_link_retrieved = 0;
	private int count_link_selected = 0;
	private int count_link_split = 0;
	private int count_link_merged = 0;
	/**
	 * setMax_merged stores whatever it is given, unlike CountryTracker.setMaxLengthOfLink, so
	 * passing 3 after 7 leaves 3.
	 */
	private int max_merged = 0;
	private int count_link_output = 0;
	private int count_address_point = 0;
	/**
	 * An int, so the caller must round or truncate an average before setting it; a total of 1000
	 * over 3 links, for example, becomes 333 under integer division.
	 */
	private int avg_length_link = 0;
	/**
	 * The three count_link_without_ fields are set independently; nothing here relates them to
	 * each other or to count_link_output.
	 */
	private int count_link_without_dr = 0;
	private int count_link_without_ap = 0;
	private int count_link_without_any_door = 0;
	private int count_cross_street = 0;
	
	public int getCount_link_retrieved() {
		return count_link_retrieved;
	}
	public void setCount_link_retrieved(int count_link_retrieved) {
		this.count_link_retrieved = count_link_retrieved;
	}
	public int getCount_link_selected() {
		return count_link_selected;
	}
	public void setCount_link_selected(int count_link_selected) {
		this.count_link_selected = count_link_selected;
	}
	public int getCount_link_split() {
		return count_link_split;
	}
	public void setCount_link_split(int count_link_split) {
		this.count_link_split = count_link_split;
	}
	public int getCount_link_merged() {
		return count_link_merged;
	}
	public void setCount_link_merged(int count_link_merged) {
		this.count_link_merged = count_link_merged;
	}
	public int getMax_merged() {
		return max_merged;
	}
	public void setMax_merged(int max_merged) {
		this.max_merged = max_merged;
	}
	public int getCount_link_output() {
		return count_link_output;
	}
	public void setCount_link_output(int count_link_output) {
		this.count_link_output = count_link_output;
	}
	public int getCount_address_point() {
		return count_address_point;
	}
	public void setCount_address_point(int count_address_point) {
		this.count_address_point = count_address_point;
	}
	public int getAvg_length_link() {
		return avg_length_link;
	}
	public void setAvg_length_link(int avg_length_link) {
		this.avg_length_link = avg_length_link;
	}
	public int getCount_link_without_dr() {
		return count_link_without_dr;
	}
	public void setCount_link_without_dr(int count_link_without_dr) {
		this.count_link_without_dr = count_link_without_dr;
	}
	public int getCount_link_without_ap() {
		return count_link_without_ap;
	}
	public void setCount_link_without_ap(int count_link_without_ap) {
		this.count_link_without_ap = count_link_without_ap;
	}
	public int getCount_link_without_any_door() {
		return count_link_without_any_door;
	}
	public void setCount_link_without_any_door(int count_link_without_any_door) {
		this.count_link_without_any_door = count_link_without_any_door;
	}
	/**
	 * @return the count_cross_street
	 */
	public int getCount_cross_street() {
		return count_cross_street;
	}
	/**
	 * @param count_cross_street the count_cross_street to set
	 */
	public void setCount_cross_street(int count_cross_street) {
		this.count_cross_street = count_cross_street;
	}
}
