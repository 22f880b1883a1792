/*
 * A TGDBNode with admin-centre attributes. Its admin type is what TGDBAdminCenterLoader uses to
 * sort centres into state and county lists. It also carries population, postal code and the ids of
 * the relations it presents.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TGDBAdminCenter extends TGDBNode {
    private TnGeoAdminType adminType;
    private TGDBFlatAdmins flatAdmins;
    /**
     * Stays 0 when the source gives no value, as does population.
     */
    private int maskValue = 0;
    private int population = 0;
    private String postalCode;

    // Ids of the admin relations this centre presents
    private List<BigDecimal> presentRelationIDs = new ArrayList<BigDecimal>();

    public TnGeoAdminType getAdminType() {
        return adminType;
    }

    public void setAdminType(TnGeoAdminType adminType) {
        this.adminType = adminType;
    }

    public TGDBFlatAdmins getFlatAdmins() {
        return flatAdmins;
    }

    public void setFlatAdmins(TGDBFlatAdmins flatAdmins) {
        this.flatAdmins = flatAdmins;
    }

    public int getMaskValue() {
        return maskValue;
    }

    public void setMaskValue(int maskValue) {
        this.maskValue = maskValue;
    }

    public int getPopulation() {
        return population;
    }

    public void setPopulation(int population) {
        this.population = population;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * This returns the live list, so adding to it changes this centre.
     */
    public List<BigDecimal> getPresentRelationIDs() {
        return presentRelationIDs;
    }

    public void setPresentRelationIDs(List<BigDecimal> presentRelationIDs) {
        // The caller's list is kept by reference, and null is accepted and returned as is by the
        // getter.
        this.presentRelationIDs = presentRelationIDs;
    }

    // The centre presents a single relation, e.g. a hamlet presents itself
    public void setPresentRelationIDs(BigDecimal presentRelationID) {
        // The list is replaced rather than appended to. A null id gives a one-element list holding
        // null.
        this.presentRelationIDs = new ArrayList<BigDecimal>();
        this.presentRelationIDs.add(presentRelationID);
    }
}
