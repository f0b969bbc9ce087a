/*
 * Fetches the recent and featured wallpaper feeds through ApiClient and hands each listener a list
 * whose entries get image URLs built from baseUrl and the entry's folder name. A good response is
 * mapped on a new thread and delivered through a main-looper Handler. A bad response or a failed
 * call instead maps the bundled feed from ApiClient.loadBundledResults and delivers it directly on
 * the callback thread. Only when that fallback also throws does the listener get onResponseError
 * or onError.
 */
package app.feed;

import android.os.Handler;
import android.os.Looper;

import com.prisanex.fourd.hd.SearchResult;
import com.prisanex.fourd.hd.SearchResultList;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedRepository {

    /**
     * Created eagerly at class load; the repository has no fields, so one instance serves every
     * caller.
     */
    private static FeedRepository INSTANCE = new FeedRepository();

    private FeedRepository() {
    }

    public static FeedRepository getInstance() {
        return INSTANCE;
    }

    /**
     * baseUrl must end with a slash, since paths are appended to it directly; retry is passed to
     * ApiClient.getFeedApi, and admin picks the admin feed script over the recent list.
     */
    public void fetchRecent(final FeedListener listener, final String baseUrl, boolean retry, boolean admin) {
        String url;

        if (admin) url = baseUrl + "4dwallpaper/admin_feed.php";
        else url = baseUrl + "4dwallpaper/list_json_recent_pro.doc";

        ApiClient.getFeedApi(retry).fetchFeed(url)
                .enqueue(new Callback<SearchResultList>() {
                    @Override
                    public void onResponse(Call<SearchResultList> call, Response<SearchResultList> response) {
                        // A non-2xx status, an empty body or a body without a results list all
                        // fall back to the bundled feed.
                        if (!response.isSuccessful() || response.body() == null || response.body().getResults() == null) {

                            try{
                                List<SearchResult> resultsFourD = new ArrayList<SearchResult>();
                                // loadBundledResults returns null on failure, so the getResults
                                // call throws here and lands in the catch, which reports the
                                // original response.
                                List<SearchResult> results = ApiClient.loadBundledResults().getResults();

                                for (int x = 0; x < results.size(); x++) {
                                    SearchResult result = results.get(x);

                                    result.setImgSrc1(baseUrl + result.getFolderName() + "/small_version/0.jpg");
                                    result.setImgSrc2(baseUrl + result.getFolderName() + "/small_version/1.png");
                                    result.setImgSrc3(baseUrl + result.getFolderName() + "/small_version/2.png");
                                    result.setImgSrcThumb(baseUrl + result.getFolderName() + "/full_version/3.jpg");

                                    resultsFourD.add(result);
                                }

                                // Delivered directly, without the Handler used by the success
                                // path.
                                listener.onResults(resultsFourD);
                            } catch (Exception e) {
                                listener.onResponseError(response);
                            }

                            return;
                        }

                        // Mapping runs off the callback thread; the entries from the body are
                        // changed in place and collected into a new list.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<SearchResult> resultsFourD = new ArrayList<SearchResult>();
                                // The null checks above guarantee a body and a results list at
                                // this point.
                                List<SearchResult> results = response.body().getResults();

                                for (SearchResult result : results) {
                                    result.setImgSrc1(baseUrl + result.getFolderName() + "/small_version/0.jpg");
                                    result.setImgSrc2(baseUrl + result.getFolderName() + "/small_version/1.png");
                                    result.setImgSrc3(baseUrl + result.getFolderName() + "/small_version/2.png");
                                    result.setImgSrcThumb(baseUrl + "/4dwallpaper/full_themes/" + result.getFolderName() + "/3.jpg");

                                    resultsFourD.add(result);
                                }

                                // The listeners fill the lists their grids show, so the results are
                                // handed on on the main thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResults(resultsFourD);
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(Call<SearchResultList> call, Throwable t) {
                        // The call failed outright, such as no connection, a timeout or an
                        // unparsable body; the bundled feed is used and its thumbnails point at
                        // small_version/3.jpg.
                        try{

                            List<SearchResult> resultsFourD = new ArrayList<SearchResult>();
                            List<SearchResult> results = ApiClient.loadBundledResults().getResults();

                            for (int x = 0; x < results.size(); x++) {
                                SearchResult result = results.get(x);

                                result.setImgSrc1(baseUrl + result.getFolderName() + "/small_version/0.jpg");
                                result.setImgSrc2(baseUrl + result.getFolderName() + "/small_version/1.png");
                                result.setImgSrc3(baseUrl + result.getFolderName() + "/small_version/2.png");
                                result.setImgSrcThumb(baseUrl + result.getFolderName() + "/small_version/3.jpg");

                                resultsFourD.add(result);
                            }

                            // The listener gets the same onResults call whether the data is live
                            // or bundled, so it cannot tell them apart.
                            listener.onResults(resultsFourD);
                        } catch (Exception e) {
                            // Reached when the bundled feed cannot be loaded, as there is no
                            // response to report.
                            listener.onError();
                        }
                    }
                });
    }

    /**
     * Same flow as fetchRecent against the featured list, with no admin variant; thumbnails and
     * banners are looked up under the featured folder.
     */
    public void fetchFeatured(final FeedListener listener, final String baseUrl, boolean retry) {
        ApiClient.getFeedApi(retry).fetchFeed(baseUrl + "featured/list_featured.doc")
                .enqueue(new Callback<SearchResultList>() {
                    @Override
                    public void onResponse(Call<SearchResultList> call, Response<SearchResultList> response) {
                        if (!response.isSuccessful() || response.body() == null || response.body().getResults() == null) {

                            try{

                                List<SearchResult> resultsFourD = new ArrayList<SearchResult>();
                                List<SearchResult> results = ApiClient.loadBundledResults().getResults();

                                for (int x = 0; x < results.size(); x++) {
                                    SearchResult result = results.get(x);

                                    result.setImgSrc1(baseUrl + result.getFolderName() + "/small_version/0.jpg");
                                    result.setImgSrc2(baseUrl + result.getFolderName() + "/small_version/1.png");
                                    result.setImgSrc3(baseUrl + result.getFolderName() + "/small_version/2.png");
                                    // In this fallback thumbnails use the featured folder, but no
                                    // banner URL is set.
                                    result.setImgSrcThumb(baseUrl + "featured/" + result.getFolderName() + "/small_version/3.jpg");

                                    resultsFourD.add(result);
                                }

                                listener.onResults(resultsFourD);

                            } catch (Exception e) {
                                listener.onResponseError(response);
                            }

                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<SearchResult> resultsFourD = new ArrayList<SearchResult>();
                                List<SearchResult> results = response.body().getResults();

                                for (SearchResult result : results) {
                                    result.setImgSrc1(baseUrl + result.getFolderName() + "/small_version/0.jpg");
                                    result.setImgSrc2(baseUrl + result.getFolderName() + "/small_version/1.png");
                                    result.setImgSrc3(baseUrl + result.getFolderName() + "/small_version/2.png");
                                    result.setImgSrcThumb(baseUrl + "featured/" + result.getFolderName() + "/small_version/3.jpg");
                                    // Only the successful path sets a banner image, 4.jpg beside
                                    // the thumbnail.
                                    result.setImgSrcThumbBanner(baseUrl + "featured/" + result.getFolderName() + "/small_version/4.jpg");

                                    resultsFourD.add(result);
                                }

                                // The listeners fill the lists their grids show, so the results are
                                // handed on on the main thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResults(resultsFourD);
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(Call<SearchResultList> call, Throwable t) {
                        try{

                            List<SearchResult> resultsFourD = new ArrayList<SearchResult>();
                            List<SearchResult> results = ApiClient.loadBundledResults().getResults();

                            for (int x = 0; x < results.size(); x++) {
                                SearchResult result = results.get(x);

                                result.setImgSrc1(baseUrl + result.getFolderName() + "/small_version/0.jpg");
                                result.setImgSrc2(baseUrl + result.getFolderName() + "/small_version/1.png");
                                result.setImgSrc3(baseUrl + result.getFolderName() + "/small_version/2.png");
                                // After a failed call the thumbnail drops the featured folder,
                                // unlike the other two paths.
                                result.setImgSrcThumb(baseUrl + result.getFolderName() + "/small_version/3.jpg");

                                resultsFourD.add(result);
                            }

                            listener.onResults(resultsFourD);
                        } catch (Exception e) {
                            listener.onError();
                        }
                    }
                });
    }
}
