/*
 * Holds the SearchResult list of a feed response; getResults returns the stored list itself, not a
 * copy.
 */
package com.prisanex.fourd.hd;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Body of a feed list: the themes under "results".
 */
@Keep
public class SearchResultList {
    private List<SearchResult> results;

    public List<SearchResult> getResults() {
        return results;
    }
}
