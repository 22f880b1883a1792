package com.fenvovel.search.geocoding.db.loader;

public class TGDBNodesLoader
{

    /**
     * The loader of node related table like zip, city, locality and so on.
     */
    public TGDBNodesLoader()
    {
    }
}
