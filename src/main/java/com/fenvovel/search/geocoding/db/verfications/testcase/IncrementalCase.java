/*
 * Collects one incremental test case through setters and exposes it only through toString, which
 * prints every field on one line.
 */
package com.fenvovel.search.geocoding.db.verfications.testcase;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;

// a test case of a delta release: an added or deleted street or city
public class IncrementalCase {
  /**
   * All strings start empty and flag starts as UNKNOWN, so a fresh case prints empty values, id 0
   * and anchorPoint null.
   */
  private String field = "";
  private TnGeoUpdateStatus flag = TnGeoUpdateStatus.UNKNOWN;
  private String newValue = "";
  private String oldValue = "";
  private int id;
  private String country = "";
  private String state = "";
  private GeoCode anchorPoint;
  private String locale = "";

  public void setField(String field) {
    this.field = field;
  }

  /**
   * Passing null here makes toString throw NullPointerException, because toString calls
   * flag.getValue().
   */
  public void setFlag(TnGeoUpdateStatus flag) {
    this.flag = flag;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  public void setOldValue(String oldValue) {
    this.oldValue = oldValue;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setAnchorPoint(GeoCode anchorPoint) {
    this.anchorPoint = anchorPoint;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  @Override
  public String toString() {
    // The flag is printed as its getValue() result rather than its name, and anchorPoint through
    // its own toString.
    return "IncrementalCase{" + "field=" + field + ", flag=" + flag.getValue() + ", newValue=" + newValue
        + ", oldValue=" + oldValue + ", id=" + id + ", country=" + country + ", state=" + state
        + ", anchorPoint=" + anchorPoint + ", locale=" + locale + '}';
  }
}
