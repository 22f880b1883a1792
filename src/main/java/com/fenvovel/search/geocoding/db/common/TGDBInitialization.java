/*
 * Loads the relation data for one country into shared memory through a TGDBRelationsLoader backed
 * by a TGDBRelationRetriever, logging the elapsed time. The end method releases the
 * GlobalMemoryData singleton, so call start before the data is used and end afterwards.
 */
package com.fenvovel.search.geocoding.db.common;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.loader.TGDBRelationsLoader;
import com.fenvovel.search.geocoding.db.retrieve.TGDBRelationRetriever;

import org.apache.log4j.Logger;

/**
 * Initialize the global memory data for the facility
 * of transforming TNGeo into TGDB.
 * 
 */
public class TGDBInitialization {
	private static Logger log4j = Logger.getLogger(TGDBInitialization.class);

	public TGDBInitialization() {
	}

	public boolean start(TnGeoCountry country) {
		if (!initGlobalMemoryData(country)) {
			return false;
		}
		return true;
	}

	/**
	 * Delegates with a null country.
	 */
	public boolean start() {
		return start(null);
	}

	private boolean initGlobalMemoryData(TnGeoCountry country) {
		log4j.info(
				"================================Starting " + country + "==============================================");
		long startTime = System.currentTimeMillis();
		TGDBRelationsLoader relationLoader = new TGDBRelationsLoader(
				new TGDBRelationRetriever());
		// A failed load makes start return false, and no timing is logged.
		if (!relationLoader.load(country)) {
			log4j.error("Load relations failed.");
			return false;
		}

		long endTime = System.currentTimeMillis();
		log4j.info("Initialized successfully, elapsed " + (endTime - startTime)
				+ " ms");
		return true;
	}

	public void end() {
		GlobalMemoryData.getInstance().release();
	}
}
