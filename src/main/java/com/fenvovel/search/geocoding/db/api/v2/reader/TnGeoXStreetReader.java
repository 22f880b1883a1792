/*
 * Builds the SQL that reads rows from a country's compact address table, adding to each row a
 * caret-joined list of the street names of the rows it intersects. statement picks the base or
 * incremental table, then filters by one state if set, else by ids if any, else returns every row.
 * Rows are handed to a cross-street retriever. licenseFiltrate strips address points from address
 * records before the parent's own filtering.
 */
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoXStreetRetriever;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TnGeoXStreetReader extends TnGeoObjectReader {
	public static final String ADDR_COMPACT = "addr_compact";
	public static final String ADDR_COMPACT_INC = "addr_compact_incremental";
	/**
	 * Blank or null means no state filter; a non-blank state outranks any ids.
	 */
	private String state = "";
	/**
	 * Empty or null means no id filter.
	 */
	private List<BigDecimal> ids = new ArrayList<BigDecimal>();
	
	
	public TnGeoXStreetReader(String schema,TnGeoCountry country,Connection conn ,TnGeoProduct product) {
		super(schema,country,conn,product);
	}
	
	public TnGeoXStreetReader(String staticStmt,Connection conn,TnGeoProduct product, TnGeoCountry country){
		super(staticStmt,conn,product,country);
	}
	
	public TnGeoXStreetReader(String schema,TnGeoCountry country,Connection conn 
			,TnGeoAddressTableMode tableMode,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
	}
	
	public TnGeoXStreetReader(String schema,TnGeoCountry country,Connection conn ,
			TnGeoAddressTableMode tableMode ,List<BigDecimal> ids,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
		this.ids = ids;
	}

	public TnGeoXStreetReader(String schema,TnGeoCountry country,Connection conn ,String state,TnGeoProduct product) {
		super(schema,country,conn,product);
		this.state = state;
	}
	
	public TnGeoXStreetReader(String schema,TnGeoCountry country,Connection conn, String state,
			TnGeoAddressTableMode tableMode,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
		this.state = state;
	}
	
	@Override
	protected String statement(){
		String tableName = TnGeoXStreetReader.ADDR_COMPACT;
		// Only INCREMENTAL selects the incremental table; any other mode, null included, keeps the
		// base table. For example, schema geo, ISO3 name USA and incremental mode give
		// geo.USA_addr_compact_incremental.
		if(TnGeoAddressTableMode.INCREMENTAL.equals(this.tableMode))
			tableName = TnGeoXStreetReader.ADDR_COMPACT_INC;
		
		StringBuilder tableFullNameBuilder = new StringBuilder();
		tableFullNameBuilder.append(this.schema);
		tableFullNameBuilder.append(".");
		tableFullNameBuilder.append(this.country.getIso3Name());
		tableFullNameBuilder.append("_");
		tableFullNameBuilder.append(tableName);
		String tableFullName = tableFullNameBuilder.toString();
		if(StringUtils.isNotBlank(this.state)){
			String dispName = TnGeoAdminLevel.L2.getDisplayLevel();
			StringBuilder builder = new StringBuilder();
			builder.append("select main.*, ");
			// Subquery for the xstreet column: it looks up rows of the same table whose id matches
			// any value tools_toAddressId returns for main.intersected_way_ids, and joins their
			// street_names with '^'.
			builder.append("array_to_string(array(select inter.street_names from ");
			builder.append(tableFullName);
			builder.append(" inter where inter.id = ANY (tools_toAddressId(main.intersected_way_ids))), '^') as xstreet ");
			builder.append("from ");
			builder.append(tableFullName);
			builder.append(" main ");
			builder.append(" where exist (main.");
			builder.append(dispName);
			builder.append(", '");
			// Doubling single quotes keeps the state inside the SQL literal, so St Mary's becomes
			// 'St Mary''s'.
			builder.append(this.state.replace("'", "''"));
			builder.append("')");
			return builder.toString();
		}else if(CollectionUtils.isNotEmpty(ids)){
			StringBuilder builder = new StringBuilder();
			builder.append("select main.*, ");
			builder.append("array_to_string(array(select inter.street_names from ");
			builder.append(tableFullName);
			builder.append(" inter where inter.id = ANY (tools_toAddressId(main.intersected_way_ids))), '^') as xstreet ");
			builder.append("from ");
			builder.append(tableFullName);
			builder.append(" main where main.id in (");
			// Ids are joined by their string form, so ids 3 and 7 give main.id in (3,7).
			builder.append(StringUtils.join(this.ids, ","));
			builder.append(")");
			return builder.toString();
		}
		StringBuilder builder = new StringBuilder();
		builder.append("select main.*, ");
		builder.append("array_to_string(array(select inter.street_names from ");
		builder.append(tableFullName);
		builder.append(" inter where inter.id = ANY (tools_toAddressId(main.intersected_way_ids))), '^') as xstreet ");
		builder.append("from ");
		builder.append(tableFullName);
		// With neither filter set, the query covers the whole table.
		builder.append(" main");
		return builder.toString();
	}

	@Override
	protected ITnGeoObjRetriever getRetriever() {
		// A new retriever is built on each call from the current table mode and country.
		return new TnGeoXStreetRetriever(this.tableMode ,this.country);
	}
	
	@Override
	protected TnGeoObject licenseFiltrate(TnGeoObject geo){
		if (geo instanceof TnGeoAddressRecord) {
			// Clears the address-point list in place, changing the caller's record, when the
			// address-point source is unlicensed; other objects go straight to the parent filter.
			if (unLicensedSource.contains(AddressDataSource.HERE_ADDRESS_POINT))
				((TnGeoAddressRecord) geo).getAddressPointList().clear();
		}
		return super.licenseFiltrate(geo);
	}
}
