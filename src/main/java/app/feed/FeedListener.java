/*
 * Receives a feed fetch's outcome: results, or an error callback once the bundled fallback has
 * also failed.
 */
package app.feed;

import com.prisanex.fourd.hd.SearchResult;
import com.prisanex.fourd.hd.SearchResultList;

import java.util.List;

import retrofit2.Response;

public interface FeedListener {

    void onResults(List<SearchResult> results);

    void onResponseError(Response<SearchResultList> response);

    void onError();

}
