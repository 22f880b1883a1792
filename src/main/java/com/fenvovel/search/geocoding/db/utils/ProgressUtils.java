package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.address.common.util.NumericUtils;

/**
 * Show the progress for some task.
 *
 */
public class ProgressUtils {

	/** Total task number **/
	private int total = 0;

	/** Done task number **/
	private int done = 0;

	/** Used total time **/
	private long elapsed = 0;

	public ProgressUtils(int total) {
		this.total = total;
	}

	/**
	 * Update the progress data, when some task is done
	 * 
	 * @param done
	 * @param elapsed
	 */
	public void update(int done, long elapsed) {
		// Both arguments are increments added to the running totals.
		this.done += done;
		this.elapsed += elapsed;
	}

	/**
	 * Get the done percentage
	 * 
	 * @return
	 */
	public double percentage() {
		return NumericUtils.trim(this.done * 100 / (double) this.total);
	}

	/**
	 * Estimate the total time
	 * 
	 * @return
	 */
	public long estimate() {
		// Projects total time from the average so far, e.g. 2000 ms for 25 of 100 tasks gives 8000
		// ms; returns 0 before any task is done.
		return this.done == 0 ? 0 : (long) (this.elapsed * (double) this.total / this.done);
	}

	/**
	 * Display the progress
	 * 
	 * @param done
	 * @param elapsed
	 */
	public void display(int done, long elapsed) {
		// Remaining time is the estimated total minus the accumulated elapsed time.
		String str = new StringBuilder()
				.append("Progressing... ")
				.append(this.percentage())
				.append("% is done, elapsed ")
				.append(elapsed)
				.append(" ms, remaining ")
				.append(this.estimate() - this.elapsed)
				.append(" ms")
				.append("\r")
				.toString();
		System.out.println(str);
	}

}
