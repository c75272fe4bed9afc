package com.ibm.damia.compiler.parse;

/**
 * SORT-FEED: orders the entries of the feed INVAR of INOP into OUTVAR by the values of the entry
 * path given as CDATA of each KEY child (no path: the entry itself). The first KEY is the most
 * significant; DIRECTION is "ascending" (the default) or "descending". It is a SORT whose key
 * paths are entry paths.
 */
public class ParseSortFeed extends ParseSort
{
    @Override
    String keyPath(String path)
    {
        return ParseFeedUtils.entryPath(path);
    }
}
