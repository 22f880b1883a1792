/*
 * Mutable holder for one geocoding test case's result: query, locale, tags, source and tag IDs,
 * pattern, content IDs, selected value, an optional anchor GeoCode and a CaseType category.
 * Callers fill it through setters, and isValid then rejects results whose tag ID is still "0" or
 * whose query carries an "[ERROR]" marker.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.address.common.datatype.GeoCode;

import org.apache.commons.lang.StringUtils;

public class TestCaseResult {
  private String query = "";
  private String locale = "";
  private String tags = "";
  private String SourceID = "";
  /**
   * Defaults to "0", which isValid treats as unset, so a result stays invalid until setTagID
   * supplies another value.
   */
  private String tagID = "0";
  /**
   * Has no default and stays null until setPattern is called.
   */
  private String pattern;
  private String contentIDs = "";
  private String selected = "";
  private GeoCode anchorPoint;
  /**
   * Results that are never classified report UNKNOWN rather than null.
   */
  private CaseType caseType = CaseType.UNKNOWN;

  public String getSelected() {
    return selected;
  }

  public void setSelected(String selected) {
    this.selected = selected;
  }

  public CaseType getCaseType() {
    return caseType;
  }

  public void setCaseType(CaseType caseType) {
    this.caseType = caseType;
  }

  public String getContentIDs() {
    return contentIDs;
  }

  public void setContentIDs(String contentIDs) {
    this.contentIDs = contentIDs;
  }

  public String getQuery() {
    return query;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getTags() {
    return tags;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  public String getSourceID() {
    return SourceID;
  }

  public void setSourceID(String sourceID) {
    SourceID = sourceID;
  }

  public String getTagID() {
    return tagID;
  }

  public void setTagID(String tagID) {
    this.tagID = tagID;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public GeoCode getAnchorPoint() {
    return anchorPoint;
  }

  public void setAnchorPoint(GeoCode anchorPoint) {
    this.anchorPoint = anchorPoint;
  }

  public boolean isValid() {
    // Both checks are null-safe, so a null tagID or query counts as valid; tagID "12" with query
    // "Main St [ERROR]" yields false.
    return !StringUtils.equalsIgnoreCase(tagID, "0") && !StringUtils.contains(query, "[ERROR]");
  }

  public enum CaseType {
    HIGHWAY, LOCAL_WAY, CITY_CENTER, LOCALITY_CENTER, ZIP_CENTER, STATE_CENTER, UNKNOWN
  }
}
