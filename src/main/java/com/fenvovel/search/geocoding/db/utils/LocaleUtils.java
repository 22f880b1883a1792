/*
 * Derives java.util.Locale values from the language codes on geocoding records, then uses them to
 * filter records and to work out which languages an address or admin center is officially named
 * in. Locales built from one record carry only a language converted by
 * TnGeoLanguageUtils.getISO2Language, so matching compares language alone; only the country-taking
 * variants add a country. The official-locale methods seed candidate locales from streets or
 * official names. They then narrow the candidates by intersecting with the locales of each
 * non-empty name list, returning an empty list as soon as nothing is left.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoStreet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocaleUtils {

    /**
     * Input order is kept. The locale must be non-null or the first record throws
     * NullPointerException, and records with no resolvable language never match because
     * equals(null) is false.
     */
    public static List<TnGeoAdminRecord> getByLocaleAdmin(List<TnGeoAdminRecord> adminRecordList, Locale locale){
        if(CollectionUtils.isEmpty(adminRecordList))
            return Collections.EMPTY_LIST;

        List<TnGeoAdminRecord> list=new ArrayList<>();
        for(TnGeoAdminRecord record:adminRecordList){
            if(locale.equals(locale(record)))
                list.add(record);
        }
        return list;
    }

    /**
     * Same filter for streets, but a null locale yields an empty list instead of throwing.
     */
    public static List<TnGeoStreet> getByLocaleStreet(List<TnGeoStreet> adminRecordList, Locale locale){
        if(CollectionUtils.isEmpty(adminRecordList)||locale==null)
            return Collections.EMPTY_LIST;

        List<TnGeoStreet> list=new ArrayList<>();
        for(TnGeoStreet record:adminRecordList){
            if(locale.equals(locale(record)))
                list.add(record);
        }
        return list;
    }

    /**
     * Null when the record, its name or the name's language is missing; otherwise a language-only
     * Locale.
     */
    public static Locale locale(TnGeoAdminRecord record){
        if(record ==null ||record.getName()==null|| record.getName().getLanguage()==null)
            return null;
        return locale(record.getName().getLanguage().getLanguage());
    }

    /**
     * NOTE: this method doesn't get duplicates in return,
     * if two locale contains same language and country.
     *
     * @param records
     * @return locale
     */
    public static List<Locale> locales(List<TnGeoAdminRecord> records){
        if(CollectionUtils.isEmpty(records))
            return Collections.EMPTY_LIST;

        List<Locale> locales = new ArrayList<Locale>();
        // First-seen order is kept and duplicates are dropped by a linear contains scan; records
        // without a language add a single null entry, since ArrayList.contains matches null.
        for(TnGeoAdminRecord record : records){
            Locale locale = locale(record);
            if(!locales.contains(locale)){
                locales.add(locale);
            }
        }
        return locales;
    }

    /**
     * NOTE: this method doesn't get duplicates in return,
     * if two locale contains same language and country.
     *
     * @param records
     * @return locale
     */
    public static List<Locale> locales(List<TnGeoAdminRecord> records, boolean official){
        if(!official){
            return locales(records);
        }
        if(CollectionUtils.isEmpty(records))
            return Collections.EMPTY_LIST;

        List<Locale> locales = new ArrayList<Locale>();
        for(TnGeoAdminRecord record : records){
            // Only names typed ON count. Unlike locale(record), this needs record.getName() to be
            // non-null or it throws NullPointerException.
            if(!TGDBNameType.ON.equals(record.getName().getType())){
                continue;
            }
            Locale locale = locale(record);
            if(!locales.contains(locale)){
                locales.add(locale);
            }
        }
        return locales;
    }

    /**
     * Null when the record, its name, the name's language or the country is missing.
     */
    public static Locale locale(TnGeoAdminRecord record, TnGeoCountry country){
        if(record ==null ||record.getName()==null|| record.getName().getLanguage()==null||country==null)
            return null;
        return locale(record.getName().getLanguage().getLanguage(),country);
    }

    public static Locale locale(String language){
        if(StringUtils.isBlank(language))
            return null;
        // The converted code becomes a Locale with an empty country, which is what lets admin and
        // street locales compare equal by language.
        String l2Language = TnGeoLanguageUtils.getISO2Language(language);
        return new Locale(l2Language);
    }

    public static Locale locale(String language, TnGeoCountry country){
        String l2Language = TnGeoLanguageUtils.getISO2Language(language);
        // Returns null when the converted language is blank or no country is given, so this
        // variant never returns a language-only locale.
        if(!StringUtils.isBlank(l2Language)&&country!=null){
            return new Locale(l2Language,country.getIso2Name());
        }
        return null;
    }

    public static Locale locale(TnGeoStreet record){
        if(record ==null ||record.getStreetName()==null|| record.getStreetName().getLanguage()==null)
            return null;
        return locale(record.getStreetName().getLanguage().getLanguage());
    }

    public static List<Locale> officialLocales(TnGeoAddressRecord addressRecord){
        Collection<Locale> addresRelateLocaleList = new ArrayList<Locale>();
        if(addressRecord==null){
            return Collections.EMPTY_LIST;
        }

        // Only official streets seed the candidates, and streets without a resolvable language are
        // skipped, so a record whose streets all lack one yields an empty list.
        List<TnGeoStreet> streets = addressRecord.getOfficialTnGeoStreets();
        if(CollectionUtils.isEmpty(streets))
            return Collections.EMPTY_LIST;

        List<Locale> addressLocales = new ArrayList<Locale>();
        for(TnGeoStreet street : streets){
            Locale ltmp = locale(street);
            if(ltmp!=null){
                addressLocales.add(ltmp);
            }
        }
        if(CollectionUtils.isEmpty(addressLocales))
            return Collections.EMPTY_LIST;

        addresRelateLocaleList = addressLocales;

        // A level with no names is skipped rather than emptying the result. Intersection is
        // commutative, so the level order only decides where the early return happens. Example:
        // streets give [en, fr], cities give [en], counties are empty and locality gives [en, de],
        // so the result is [en].
        if(CollectionUtils.isNotEmpty(addressRecord.getCityNames())){
            // Intersection keeps each locale min(count in a, count in b) times. Lists from
            // locales() have no duplicates, so after the first applied intersection each locale
            // appears at most once. Duplicate street locales survive only when every name level is
            // empty.
            addresRelateLocaleList = CollectionUtils.intersection(addressLocales,locales(addressRecord.getCityNames()));
        }
        if(CollectionUtils.isEmpty(addresRelateLocaleList))
            return Collections.EMPTY_LIST;

        if(CollectionUtils.isNotEmpty(addressRecord.getCountyNames())){
            addresRelateLocaleList = CollectionUtils.intersection(addresRelateLocaleList,locales(addressRecord.getCountyNames()));
        }
        if(CollectionUtils.isEmpty(addresRelateLocaleList))
            return Collections.EMPTY_LIST;

        if(CollectionUtils.isNotEmpty(addressRecord.getLocality())){
            addresRelateLocaleList = CollectionUtils.intersection(addresRelateLocaleList,locales(addressRecord.getLocality()));
        }
        if(CollectionUtils.isEmpty(addresRelateLocaleList))
            return Collections.EMPTY_LIST;

        if(CollectionUtils.isNotEmpty(addressRecord.getStateNames())){
            addresRelateLocaleList = CollectionUtils.intersection(addresRelateLocaleList,locales(addressRecord.getStateNames()));
        }

        if(CollectionUtils.isEmpty(addresRelateLocaleList)){
            return Collections.EMPTY_LIST;
        }

        return new ArrayList<Locale>(addresRelateLocaleList);
    }



    public static List<Locale> officialLocalesForAdmin(TnGeoAdminCenterRecord adminCenterRecord){
        Collection<Locale> addresRelateLocaleList = null;
        if(adminCenterRecord==null){
            return Collections.EMPTY_LIST;
        }

        List<TGDBAttributeName> officialName = adminCenterRecord.getOfficialNames();
        // At least one official name is required even for postal codes, whose branch below does
        // not read those names.
        if(CollectionUtils.isEmpty(officialName))
            return Collections.EMPTY_LIST;

        List<Locale> addressLocales = new ArrayList<Locale>();
        // Postal codes take candidates from the type-ON names of the country, falling back to
        // state and then city names, and stop at the first level that yields any locale.
        if(TnGeoAdminType.POSTAL_CODE.equals(adminCenterRecord.getAdminType())){
            addressLocales = locales(adminCenterRecord.getCountryNames(),true);
            if(CollectionUtils.isEmpty(addressLocales)){
                addressLocales = locales(adminCenterRecord.getStateNames(),true);
            }

            if(CollectionUtils.isEmpty(addressLocales)){
                addressLocales = locales(adminCenterRecord.getCityNames(),true);
            }
        }else{
            for(TGDBAttributeName name : officialName){
                // Other admin types use each official name's language, keeping duplicates.
                // name.getLanguage() must be non-null here.
                Locale ltmp = new Locale(TnGeoLanguageUtils.getISO2Language(name.getLanguage().getLanguage()));
                if(ltmp!=null){
                    addressLocales.add(ltmp);
                }
            }
        }

        if(CollectionUtils.isEmpty(addressLocales))
            return Collections.EMPTY_LIST;

        addresRelateLocaleList = addressLocales;

        // Narrowing works as in officialLocales, but in state, city, county, locality order. The
        // state and city levels used for postal-code seeding are intersected again with all their
        // names, not only the type-ON ones, and country names are not intersected.
        if(CollectionUtils.isNotEmpty(adminCenterRecord.getStateNames())){
            addresRelateLocaleList = CollectionUtils.intersection(addresRelateLocaleList,locales(adminCenterRecord.getStateNames()));
        }
        if(CollectionUtils.isEmpty(addresRelateLocaleList))
            return Collections.EMPTY_LIST;

        if(CollectionUtils.isNotEmpty(adminCenterRecord.getCityNames())){
            addresRelateLocaleList = CollectionUtils.intersection(addresRelateLocaleList,locales(adminCenterRecord.getCityNames()));
        }
        if(CollectionUtils.isEmpty(addresRelateLocaleList))
            return Collections.EMPTY_LIST;

        if(CollectionUtils.isNotEmpty(adminCenterRecord.getCountyNames())){
            addresRelateLocaleList = CollectionUtils.intersection(addresRelateLocaleList,locales(adminCenterRecord.getCountyNames()));
        }
        if(CollectionUtils.isEmpty(addresRelateLocaleList))
            return Collections.EMPTY_LIST;

        if(CollectionUtils.isNotEmpty(adminCenterRecord.getLocality())){
            addresRelateLocaleList = CollectionUtils.intersection(addresRelateLocaleList,locales(adminCenterRecord.getLocality()));
        }

        if(CollectionUtils.isEmpty(addresRelateLocaleList)){
            return Collections.EMPTY_LIST;
        }

        return new ArrayList<Locale>(addresRelateLocaleList);
    }
}
