/*
 * Retrofit endpoint declarations: fetchFeed and downloadFile take a full URL, which Retrofit uses
 * in place of the base URL, while the multipart upload posts to a path relative to it; downloads
 * are streamed rather than buffered.
 */
package app.feed;

import com.prisanex.fourd.hd.SearchResultList;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FeedApi {

    @GET
    Call<SearchResultList> fetchFeed(@Url String url);

    @Multipart
    @POST("4dwallpaper/4dupload.php")
    Call<Object> uploadWallpaper(@Part("specialFx") int specialFx, @Part MultipartBody.Part file);


    // Downloads files
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
