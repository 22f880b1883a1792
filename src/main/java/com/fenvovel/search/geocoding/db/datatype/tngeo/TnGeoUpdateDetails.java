/*
 * Collects the result of a comparison: a set of update codes, free-text messages and per-record
 * update terms. addUpdateDetails folds another result into this one, so several comparisons can
 * build up into a single summary.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TnGeoUpdateDetails
{
    private Set<TnGeoUpdateCode> updateCodes;
    private List<String> messages;
    private List<TnGeoUpdateTerm> updateTerms;

    public TnGeoUpdateDetails()
    {
        // Starting with empty mutable containers lets addUpdateDetails add to them straight away.
        this(new HashSet<TnGeoUpdateCode>(), new ArrayList<String>(), new ArrayList<TnGeoUpdateTerm>());
    }

    public TnGeoUpdateDetails(Set<TnGeoUpdateCode> updateCodes, List<String> messages, List<TnGeoUpdateTerm> updateTerms)
    {
        // The collections are stored by reference and must accept addAll for merging to work.
        this.updateCodes = updateCodes;
        this.messages = messages;
        this.updateTerms = updateTerms;
    }

    public Set<TnGeoUpdateCode> getUpdateCodes()
    {
        return updateCodes;
    }

    public List<String> getMessages()
    {
        return messages;
    }

    public List<TnGeoUpdateTerm> getUpdateTerms()
    {
        return updateTerms;
    }

    // merges the codes, messages and terms of another comparison into this one
    public void addUpdateDetails(TnGeoUpdateDetails other)
    {
        // Codes are a set, so duplicates collapse. Messages and terms are lists, so merging the
        // same other twice doubles them. A null other throws NullPointerException.
        updateCodes.addAll(other.getUpdateCodes());
        messages.addAll(other.getMessages());
        updateTerms.addAll(other.getUpdateTerms());
    }
}
