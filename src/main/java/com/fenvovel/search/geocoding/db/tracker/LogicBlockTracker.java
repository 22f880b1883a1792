/*
 * Accumulates run statistics for one processing block named by a LogicBlockName: input, output and
 * error counts, elapsed time, and detail messages. The counters only grow through their add
 * methods, while the max and min reserved values keep running extremes. getDetails adds a summary
 * line carrying the maximum when the block is the address compactor.
 */
package com.fenvovel.search.geocoding.db.tracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class LogicBlockTracker {
	private LogicBlockName logicName = null;
	private int input = 0;
	private int output = 0;
	private long elapsed = 0;
	private int error = 0;
	/**
	 * Starts at Integer.MIN_VALUE, so the first setMaxReservedValue call always replaces it; if it
	 * is never set, the compactor summary reports this minimum.
	 */
	private int maxReservedValue = Integer.MIN_VALUE;
	private int minReservedValue = Integer.MAX_VALUE;
	private int reservedValue = 0;
	private List<String> details = new ArrayList<>();
	
	public LogicBlockName getLogicName() {
		return logicName;
	}
	public void setLogicName(LogicBlockName logicName) {
		this.logicName = logicName;
	}
	public int getInput() {
		return input;
	}
	public void addInput(int input) {
		this.input += input;
	}
	public int getOutput() {
		return output;
	}
	public void addOutput(int output) {
		this.output += output;
	}
	public long getElapsed() {
		return elapsed;
	}
	public void addElapsed(long elapsed) {
		this.elapsed += elapsed;
	}
	public int getError() {
		return error;
	}
	public void addError(int error) {
		this.error += error;
	}
	public List<String> getDetails() {
		if(CollectionUtils.isEmpty(this.details)) {
			this.details = new ArrayList<>();
		}
		// Returns a copy, so the summary is never stored and repeated calls don't stack it;
		// details [a] with max 7 gives [a, summary with 7] while details stays [a].
		if(LogicBlockName.ADDRESS_COMPACTOR.equals(this.logicName)) {
			String detailsStr = "Maximum compacted number is: " + this.maxReservedValue;		
			List<String> withSummary = new ArrayList<>(this.details);
			withSummary.add(detailsStr);
			return withSummary;
		}
		return this.details;
	}
	/**
	 * Appends to the stored list, which getDetails hands out directly for other blocks.
	 */
	public void addDetails(List<String> details) {
		this.details.addAll(details);
	}
	public int getMaxReservedValue() {
		return maxReservedValue;
	}
	public void setMaxReservedValue(int maxReservedValue) {
		// Keeps the running maximum: calls with 3, 9 and 5 leave 9.
		this.maxReservedValue = Math.max(this.maxReservedValue, maxReservedValue);
	}
	public int getMinReservedValue() {
		return minReservedValue;
	}
	public void setMinReservedValue(int minReservedValue) {
		this.minReservedValue = Math.min(this.minReservedValue, minReservedValue);
	}
	
	public int getReservedValue() {
		return reservedValue;
	}
	/**
	 * Overwrites the value, unlike the min and max setters.
	 */
	public void setReservedValue(int reservedValue) {
		this.reservedValue = reservedValue;
	}
}
