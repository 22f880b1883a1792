/*
 * Turns one city-center node row into a TGDBAdminCenter. The header comes from the row, then the
 * hstore tags set country, admin type, represented relation ids, population, postal code, names
 * with transliterations, parent admin ids and capital flags, and the geometry is set last. Places
 * of the city or neighbourhood kind find their relations through the admin_level tag and the
 * relation map in GlobalMemoryData. A hamlet represents itself, and any other place value throws.
 * The capital flags depend on the country already set and on ConfigurationReader's admin rules.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.search.geocoding.db.admin.AdminRuleUnit;
import com.fenvovel.search.geocoding.db.common.GlobalMemoryData;
import com.fenvovel.search.geocoding.db.configuration.ConfigurationReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBMaskCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.utils.BigDecimalUtils;
import com.fenvovel.search.geocoding.db.utils.HStoreUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGDBCityCenterRetriever extends TGDBNodesRetriever{

	private static Logger log4j = Logger.getLogger(TGDBCityCenterRetriever.class);
	private static final String PLACE = "place";
	private static final String ADMIN_LEVEL = "admin_level"; 
	private static final String CITY = "city";
	private static final String HAMLET = "hamlet";
	private static final String LOCALITY = "locality";
	private static final String NEIGHBOURHOOD = "neighbourhood";
	private static final String NEIGHBORHOOD = "neighborhood";
	private static final String POSTAL_CODE = "postal_code";
	private static final String CAPITAL_ORDER_PREFIX = "capital_order";
	private static final String CAPITAL_ORDER_1 = "capital_order1";
	private static final String CAPITAL_ORDER_2 = "capital_order2";	
	private static final String CAPITAL_ORDER_8 = "capital_order8";
	private static final String CAPITAL = "capital";
	private static final String POPULATION = "population";
	/**
	 * matches() tests the whole key, so accepted keys are "l" plus one digit, optionally followed
	 * by "_" and one digit, e.g. "l8" or "l8_1". A key such as "l10" does not match.
	 */
	private static final Pattern ADMIN_LEVEL_PATTERN =  Pattern.compile("^l\\d{1}|l\\d{1}_\\d{1}$");
	@Override
	public TGDBObject retrieve(ResultSet record) throws RecordParsingException, StumblingException{		
		TGDBAdminCenter tgdbObj = new TGDBAdminCenter();
		tgdbObj.setHeader(retrieveHeadInfo(record));
		retrieveHStore(record, tgdbObj);
		return tgdbObj;
	}

	/**
	 * Returns false after logging when a city-like place lacks admin_level or relation ids, and
	 * true once every field is set. Throws when place is missing or not recognised. The country is
	 * set only when the ISO tag is non-blank.
	 */
	public boolean retrieveHStore(ResultSet record, TGDBAdminCenter tgdbAdminCenter)
			throws RecordParsingException,StumblingException {
		PGHStore tags = retrieveTags(record);
		String iso= tags.get(COUNTRY_ISO);
		if(StringUtils.isNotBlank(iso)){
			tgdbAdminCenter.setCountry(TnGeoCountry.parse(iso));
		}
		String place = tags.get(PLACE);
		if(StringUtils.isBlank(place)){
			throw new RecordParsingException("Can't get place for city center. Record ID is : "+tgdbAdminCenter.getHeader().getHeadId());
		}
		
		TnGeoAdminType adminType = TnGeoAdminType.UNKNOWN;
		// The misspelled "neigbourhood" is accepted alongside the two correct spellings. Matching
		// is case-insensitive.
		if (StringUtils.equalsIgnoreCase(CITY, place)
				|| StringUtils.equalsIgnoreCase(NEIGHBOURHOOD,place)
				|| StringUtils.equalsIgnoreCase(NEIGHBORHOOD,place)
				|| StringUtils.equalsIgnoreCase("neigbourhood",place)) {
			//the level must be read from the fixed admin_level key, not found by pattern
			String adminLevel = tags.get(ADMIN_LEVEL);
			if(StringUtils.isBlank(adminLevel)){
				log4j.error("admin_level key is not available, record id is: "+tgdbAdminCenter.getHeader().getHeadId());
				return false;
			}
			// The admin_level tag's value is used as the key prefix. The values of the matching
			// tags are taken as the ids of the relations this center represents.
			Map<String,String> matchedMap = HStoreUtils.getPrefixMatched(tags, adminLevel);
			if(MapUtils.isEmpty(matchedMap)){
				log4j.error("Can't find represent relation id in city center: "+tgdbAdminCenter.getHeader().getHeadId());
				return false;
			}
			// Checked again after conversion to BigDecimal, separately from the map check above.
			List<BigDecimal> ids = BigDecimalUtils.asBigDecimalList(matchedMap.values());
			if(CollectionUtils.isEmpty(ids)){
				log4j.error("No matched relation level was found, record id is: "+tgdbAdminCenter.getHeader().getHeadId());
				return false;
			}
			tgdbAdminCenter.setPresentRelationIDs(ids);
			// Only the first id decides the admin type. If that relation is not in the global map,
			// the type stays UNKNOWN.
			TGDBRelation presentRel = GlobalMemoryData.getInstance().getRelationMap().get(ids.get(0));
			if(presentRel!=null){
				adminType = TnGeoAdminType.parse(presentRel.getAdminLevel().getMainDisplayLevel());
			}
		} else if (StringUtils.equalsIgnoreCase(HAMLET,place)){
			adminType = TnGeoAdminType.HAMLET;			
			//a hamlet presents its own record id
			tgdbAdminCenter.setPresentRelationIDs(tgdbAdminCenter.getHeader().getHeadId());
		} else {
			throw new RecordParsingException("Can't recognize place. "+place);
		}

		tgdbAdminCenter.setAdminType(adminType);
		String populationStr = tags.get(POPULATION);
		// Defaults to 0 when the tag is absent or not a plain integer, e.g. "12,500" makes
		// parseInt throw and gives 0.
		int population = 0;
		if(StringUtils.isNotBlank(populationStr)){
			try{
				population = Integer.parseInt(populationStr);
			}catch(NumberFormatException e){
				population = 0;
			}
		}
		tgdbAdminCenter.setPopulation(population);

		String postalCode = tags.get(POSTAL_CODE);
		// Null when the tag is absent.
		tgdbAdminCenter.setPostalCode(postalCode);
		
		List<TGDBAttributeName> officialNames = new ArrayList<TGDBAttributeName>();
		List<TGDBAttributeName> alternativeNames = new ArrayList<TGDBAttributeName>();
		
		List<BigDecimal> adminIds = new ArrayList<BigDecimal>();
		// Makes one pass over all tags. Admin-level keys are tested first, then official names,
		// then alternative names, so an admin-level key is never read as a name. Keys matching
		// none of these are ignored.
		Iterator<Entry<String,String>> tagEntrys = tags.entrySet().iterator();
		while(tagEntrys.hasNext()){
			Entry<String,String> tagEntry = tagEntrys.next();
			String key = tagEntry.getKey();
			Matcher matcher = ADMIN_LEVEL_PATTERN.matcher(key);
			if(matcher.matches()){
				// The value must be numeric. Otherwise new BigDecimal throws
				// NumberFormatException, which is not caught in this method.
				adminIds.add(new BigDecimal(tagEntry.getValue()));
			}else{
				matcher = OFFICIAL_NAME_PATTERN.matcher(key);
				if(matcher.matches()){
					String officalName = tagEntry.getValue();
					// Group 2 of the inherited name pattern is taken as the language code.
					String langCode = matcher.group(2);
					TGDBAttributeName attr = new TGDBAttributeName(officalName, langCode,TGDBNameType.ON);
					//add transliterated names
					String nameTransPrefix = key+":trans:";
					Map<String,String> transNames = HStoreUtils.getPrefixMatched(tags, nameTransPrefix);
					if(MapUtils.isNotEmpty(transNames)){
						List<TGDBTransName> tgdbTransNames = new ArrayList<TGDBTransName>();
						Iterator<Entry<String,String>> entrys = transNames.entrySet().iterator();
						while(entrys.hasNext()){
							Entry<String, String> transName = entrys.next();
							// For a name key K, each tag "K:trans:<code>" is a transliteration.
							// The <code> suffix must parse to a known TGDBTransLangCode, or the
							// entry is skipped with a warning.
							String transKey = StringUtils.removeStart(transName.getKey(), nameTransPrefix);
							TGDBTransLangCode transLangCode = TGDBTransLangCode.parse(transKey);
							if(transLangCode==null || TGDBTransLangCode.UKN.equals(transLangCode)){
								log4j.warn("Can't recognize transliteration language code: "+transKey+". Relation ID = "+tgdbAdminCenter.getHeader().getHeadId());
								continue;
							}
							tgdbTransNames.add(new TGDBTransName(transLangCode, transName.getValue()));
						}
						// Transliterations are attached only when at least one code was
						// recognised.
						if(CollectionUtils.isNotEmpty(tgdbTransNames)){
							attr.setTransNames(tgdbTransNames);
						}
					}
					officialNames.add(attr);
					continue;
				}
				
				matcher = ALTERNATIVE_NAME_PATTERN.matcher(key);
				// Handled the same way as official names, but typed AN.
				if(matcher.matches()){
					String alternative = tagEntry.getValue();
					String langCode = matcher.group(2);
					TGDBAttributeName attr = new TGDBAttributeName(alternative, langCode,TGDBNameType.AN);
					//add transliterated names
					String nameTransPrefix = key+":trans:";
					Map<String,String> transNames = HStoreUtils.getPrefixMatched(tags, nameTransPrefix);
					if(MapUtils.isNotEmpty(transNames)){
						List<TGDBTransName> tgdbTransNames = new ArrayList<TGDBTransName>();
						Iterator<Entry<String,String>> entrys = transNames.entrySet().iterator();
						while(entrys.hasNext()){
							Entry<String, String> transName = entrys.next();
							String transKey = StringUtils.removeStart(transName.getKey(), nameTransPrefix);
							TGDBTransLangCode transLangCode = TGDBTransLangCode.parse(transKey);
							if(transLangCode==null || TGDBTransLangCode.UKN.equals(transLangCode)){
								log4j.warn("Can't recognize transliteration language code: "+transKey+". Relation ID = "+tgdbAdminCenter.getHeader().getHeadId());
								continue;
							}
							tgdbTransNames.add(new TGDBTransName(transLangCode, transName.getValue()));
						}
						if(CollectionUtils.isNotEmpty(tgdbTransNames)){
							attr.setTransNames(tgdbTransNames);
						}
					}
					alternativeNames.add(attr);
					continue;
				}	
			}						
		}	
		
		// The parent admin structure is built from the ids collected in the loop.
		tgdbAdminCenter.setFlatAdmins(this.generateFlatAdminByIDs(adminIds));
		tgdbAdminCenter.setOfficialNames(officialNames);
		tgdbAdminCenter.setAlternativeName(alternativeNames);			
		// Must run after the country is set, because the rule lookup is keyed by country.
		retrieveMaskValue(tgdbAdminCenter, tags);
		//At last, find the geo point
		tgdbAdminCenter.setPoint(retrieveGeom(record));
		return true;
	}
	
	
	/**
	 * Compared case-insensitively, and "Y" is accepted as well.
	 */
	public static final String YES = "yes"; 
	/**
	 * Builds a capital bit mask. State and county capitals are read from "capital_order" tags
	 * whose suffix comes from the country's admin rules, and a country capital from the plain
	 * "capital" tag.
	 */
	private void retrieveMaskValue(TGDBAdminCenter adminCenter, PGHStore tags) {

		// When no rule unit exists, the method returns before setMaskValue, so the mask is never
		// set.
		AdminRuleUnit adminRuleUnit = ConfigurationReader.getInstance().getAdminRuleUnit(adminCenter.getCountry(),DataSet.HERE);

		if (adminRuleUnit == null) {
			log4j.error("Can't find admin rule unit for country : "
					+ adminCenter.getCountry());
			return;
		}

		String level = adminRuleUnit.getVendorKey("state");
		// The tag key is the prefix plus the state vendor key, e.g. a vendor key of "1" reads
		// "capital_order1".
		String capitalOfStateStr = tags.get(CAPITAL_ORDER_PREFIX + level);
		log4j.debug("As the change of capital order value form Y to yes may not active for global at same time, both check Y and yes for the tag");
		boolean capitalState = false;
		if (StringUtils.equalsIgnoreCase(YES, capitalOfStateStr)||StringUtils.equalsIgnoreCase("Y", capitalOfStateStr)) {
			capitalState = true;
		}
		
		// Starts at 0, and each flag found is added with TGDBMaskCode.setCode. A place that is
		// both country and state capital therefore carries both codes.
		int maskValue = 0;
		if (capitalState) {
			maskValue = TGDBMaskCode.setCode(maskValue,
					TGDBMaskCode.CAPITAL_OF_STATE);
		}

		// Unlike the state and county checks, this tag does not depend on the admin rules.
		String capitalCountryStr = tags.get(CAPITAL);
		boolean capitalCountry = false;
		if (StringUtils.equalsIgnoreCase(YES, capitalCountryStr)||StringUtils.equalsIgnoreCase("Y", capitalCountryStr)) {
			capitalCountry = true;
		}

		if (capitalCountry) {
			maskValue = TGDBMaskCode.setCode(maskValue,
					TGDBMaskCode.CAPITAL_OF_COUNTRY);
		}
		
		level = adminRuleUnit.getVendorKey("county");
		String capitalOfCountyStr = tags.get(CAPITAL_ORDER_PREFIX+level);
		boolean capitalCounty = false;
		if(StringUtils.equalsIgnoreCase(YES, capitalOfCountyStr)||StringUtils.equalsIgnoreCase("Y", capitalOfCountyStr)){
			capitalCounty = true;
		}
		
		if (capitalCounty) {
			maskValue = TGDBMaskCode.setCode(maskValue,
					TGDBMaskCode.CAPITAL_OF_COUNTY);
		}
		
		// Set to 0 when no capital tag says yes.
		adminCenter.setMaskValue(maskValue);
	}
}
