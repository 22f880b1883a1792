/*
 * Streams geo objects (admin-center or address records) out of one JDBC query, blanking data the
 * product may not use and passing each object through the country's record filters. Subclasses
 * supply the SQL and the retriever that turns the current result-set row into a TnGeoObject.
 * Callers call prepareReader first, then call next until it returns null, then close to release
 * the result set and statement. The unlicensed-source list is worked out once, at construction,
 * from the product and country, and the filter list comes from the factory for that country.
 */
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.filter.IRecordFilter;
import com.fenvovel.search.geocoding.db.api.filter.RecordFilterFactory;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.policy.PolicyEngineFactory;
import com.fenvovel.search.policy.datatypes.AddressDataSource;
import com.fenvovel.search.policy.datatypes.Policy;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class TnGeoObjectReader {

	protected String schema  = "";
	protected TnGeoCountry country = null;
	protected Connection conn = null;
	private PreparedStatement pst = null;
	private ResultSet rs = null;
	private int fetchSize = 0;
	protected int limitSize = 0;
	protected String givenStatement = "";
	protected TnGeoAddressTableMode tableMode = TnGeoAddressTableMode.COMPACT;
	protected List<AddressDataSource> unLicensedSource = new ArrayList<AddressDataSource>();
	protected List<IRecordFilter> filters = new ArrayList<IRecordFilter>();
	protected BigDecimal spaceID = BigDecimal.ZERO;
	protected TnGeoSpaceCodeLevel spaceCodeLevel = TnGeoSpaceCodeLevel.STATE;
	/**
	 * Countries for which the unlicensed list stays empty whatever the product; only CHINA is
	 * added here.
	 */
	protected static final List<TnGeoCountry> SUPER_COUNTRIES = new ArrayList<TnGeoCountry>();
	static {
		SUPER_COUNTRIES.add(TnGeoCountry.CHINA);
	}
	
	protected TnGeoProduct product ;
	
	public TnGeoObjectReader(String statement ,Connection conn ,TnGeoProduct product ,TnGeoCountry country) {
		this.givenStatement = statement;
		this.conn = conn;
		this.product = product;
     	this.country = country;
    	filters = RecordFilterFactory.getInstance().getFilter(this.country);
		// Country must already be assigned, because setUnLicensedSource reads this.country for the
		// super-country check and the policy's ISO3 lookup.
		setUnLicensedSource(product);
	}
	
	public TnGeoObjectReader(String statement,Connection conn,TnGeoProduct product,
			TnGeoAddressTableMode tableMode, TnGeoCountry country) {
		this.givenStatement = statement;
		this.conn = conn;
		this.product = product;
		this.country = country;
		this.tableMode = tableMode;
    	filters = RecordFilterFactory.getInstance().getFilter(this.country);
		setUnLicensedSource(product);
	}
	
	public TnGeoObjectReader(String schema ,TnGeoCountry country,Connection conn
			,TnGeoProduct product){
		this.schema = schema;
		this.country = country;
		this.conn = conn;
		this.product = product;
    	filters = RecordFilterFactory.getInstance().getFilter(this.country);
		setUnLicensedSource(product);
	}
	
	public TnGeoObjectReader(String schema ,TnGeoCountry country,Connection conn,
			TnGeoAddressTableMode tableMode,TnGeoProduct product){
		this.schema = schema;
		this.country = country;
		this.conn = conn;
		this.tableMode = tableMode;
		this.product = product;
    	filters = RecordFilterFactory.getInstance().getFilter(this.country);
		setUnLicensedSource(product);
	}
	
	/**
	 * A null product, NON_LIMITATION_PROD, YANGZI or NEWBERRY, or a country in SUPER_COUNTRIES,
	 * leaves the list empty, so licenseFiltrate changes nothing; only other products consult the
	 * policy engine.
	 */
	protected void setUnLicensedSource(TnGeoProduct product){
		if(product == null || TnGeoProduct.NON_LIMITATION_PROD.equals(product)){
			this.unLicensedSource.clear();
			return ;
		}
		if(TnGeoProduct.YANGZI.equals(product) || TnGeoProduct.NEWBERRY.equals(product)){
			this.unLicensedSource.clear();
			return ;
		}
		unLicensedSource.clear();
		if(SUPER_COUNTRIES.contains(this.country)){
			return ;
		}
		
		// every data source the product's policy does not grant for this country is unlicensed
		Policy policy = PolicyEngineFactory.getInstance().getPolicyEngine().getPolicy(product.getValue());
		for(AddressDataSource source: AddressDataSource.values()){
			if(!policy.hasAddressDataSource(source, country.getIso3Name())) {
				unLicensedSource.add(source);
			}
		}
	}
	
	protected abstract String statement();
	protected abstract ITnGeoObjRetriever getRetriever();
	
	/**
	 * A non-blank given statement is used verbatim and ignores limitSize; otherwise the subclass
	 * SQL is used, and a limitSize of 100 turns it into "... limit 100". On SQLException the trace
	 * is printed and false is returned with no result set opened, so next must not be called after
	 * a false return.
	 */
	public boolean prepareReader(){
		try {
			String stmt = "";
			if(StringUtils.isBlank(this.givenStatement)){
				stmt = statement();
				if(this.limitSize > 0)
					stmt+= " limit "+this.limitSize;
			}else{
				stmt = this.givenStatement;
			}
			
			this.pst = this.conn.prepareStatement(stmt);
			// With the default of zero, JDBC leaves the number of rows fetched per round trip to
			// the driver.
			this.pst.setFetchSize(this.fetchSize);
			this.rs = this.pst.executeQuery();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads rows until one survives both filtering passes, so one call may consume several rows;
	 * returns null once the result set is exhausted. Checked parsing, stumbling and SQL exceptions
	 * are rethrown unchecked as IllegalStateException.
	 */
	public TnGeoObject next()  {
		try {
			while(rs.next()) {
				TnGeoObject geoObj = getRetriever().retrieve(this.rs);
				geoObj = licenseFiltrate(geoObj);
				geoObj = specialFiltrate(geoObj);
				// The EMPTY_RECORD sentinels are compared by identity, so only those exact
				// instances mark a row as dropped.
				if(geoObj == TnGeoAdminCenterRecord.EMPTY_RECORD || geoObj == TnGeoAddressRecord.EMPTY_RECORD)
					continue;
				return geoObj;
			}
		} catch (RecordParsingException e) {
			throw new IllegalStateException(e);
		} catch (StumblingException e) {
			throw new IllegalStateException(e);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}
	
	/**
	 * Filters run in list order, each receiving the previous filter's output; once the object
	 * becomes null or a sentinel, the loop stops, so later filters never see it.
	 */
	protected TnGeoObject specialFiltrate(TnGeoObject geo){
		for(IRecordFilter filter: filters){
			if(geo==null || geo == TnGeoAdminCenterRecord.EMPTY_RECORD || geo == TnGeoAddressRecord.EMPTY_RECORD)
				break;
			geo = filter.filtrate(geo);
		}
		return geo;
	}
	
	/**
	 * Mutates the object in place rather than copying it, replacing the rich postal code, rich
	 * postal code lat and admin level 7 lists with an empty list when their source is unlicensed.
	 */
	protected  TnGeoObject licenseFiltrate(TnGeoObject geo){
		if(unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE))
			geo.setRichPostalCodes(Collections.EMPTY_LIST);
		if(unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
			geo.setRichPostalCodesLat(Collections.EMPTY_LIST);
		if(unLicensedSource.contains(AddressDataSource.HERE_NEIGHBORHOOD))
			geo.setAdminL7(Collections.EMPTY_LIST);
		return geo;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public int getLimitSize() {
		return limitSize;
	}

	public void setLimitSize(int limitSize) {
		this.limitSize = limitSize;
	}
		
	public BigDecimal getSpaceID() {
		return spaceID;
	}

	/**
	 * Both handles are null-checked, so this also works when prepareReader never ran. The result
	 * set is closed before its statement, and a failure is printed rather than rethrown.
	 */
	public void close(){
		try {
			if(this.rs != null)
				this.rs.close();
			if(this.pst != null)
				this.pst.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public enum TnGeoSpaceCodeLevel{
		COUNTRY,
		STATE,
		COUNTY,
		CITY
	};
}
