/*
 * Transliteration language codes, with a parser that returns UKN instead of null when no code
 * matches.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import org.apache.commons.lang.StringUtils;

public enum TGDBTransLangCode {
    HEX,    
    VIX,     
    AZX,     
    ENG,     
    GEX,     
    HIX,     
    BGX,     
    KAX,     
    BEX,     
    BOX,     
    BUX,     
    POR,     
    CZX,     
    ESX,     
    GRX,     
    HUX,     
    KOX,     
    LAX,     
    LIX,  
    MAX,  
    MLX,  
    MNX,  
    MOX,  
    POX,  
    RMX,  
    RUX,  
    SRX, 
    SLX, 
    SIX,   
    SCX,   
    THE, 
    TUX, 
    UKX, 
    MRX,//marathi
    GJX,//gujarati
    TMX,//tamil
    ASX,//assamese
    KNX,//kannada
    MYX,//malayalam
    ORX,//odia
    PNX,//punjabi
    TLX,//telugu
    PYN,//Pinyin
    UKN;//Unknown

    /**
     * Matches the enum name ignoring case by scanning every value in turn, so "eng" gives ENG.
     * Null, blank or unmatched input gives UKN.
     */
    public static TGDBTransLangCode parse(String code){
        if(StringUtils.isBlank(code)){
            return UKN;
        }

        for(TGDBTransLangCode langCode : values()){
            if(StringUtils.equalsIgnoreCase(code, langCode.name())){
                return langCode;
            }
        }
        return UKN;
    }
}
