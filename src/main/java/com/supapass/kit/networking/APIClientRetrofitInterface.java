/*
 * Declares each server endpoint as a Retrofit method, and Retrofit turns the annotations into an
 * HTTP request against the configured base URL. Methods returning Call run only when the caller
 * executes or enqueues the call, while those returning Observable send the request on
 * subscription. An Observable of Response emits the response for any status code, leaving the
 * caller to check it. getVideoStream's plain Observable reports a non-2xx status as an error
 * instead.
 */
package com.supapass.kit.networking;

import com.google.gson.JsonElement;
import com.supapass.kit.database.model.Artist;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;
import unnamed.AlbumList;
import unnamed.ArtistCategoriesResponse;
import unnamed.AuthResponse;
import unnamed.ChannelBundlesResponse;
import unnamed.Comment;
import unnamed.CommentBody;
import unnamed.CommentsPage;
import unnamed.FreeTrackList;
import unnamed.PlaybackSettings;
import unnamed.PostListResponse;
import unnamed.SignupRequest;
import unnamed.SocialPostsResponse;
import unnamed.UserResponse;
import unnamed.VideoLibrary;
import unnamed.VideoStream;

/**
 * The content server's API. Paths are relative to the base URL setting (see ApiClientManager).
 */
public interface APIClientRetrofitInterface {

	/**
	 * The raw JsonElement leaves parsing of the version reply to the caller.
	 */
	@GET("version")
	Observable<Response<JsonElement>> getVersionRx();

	// user

	@POST("auth/signup")
	Call<AuthResponse> signUp(@Body SignupRequest request);

	/**
	 * Takes the same request body type as signUp.
	 */
	@POST("auth/login")
	Call<AuthResponse> logIn(@Body SignupRequest request);

	@GET("user")
	Call<UserResponse> getUser();

	@POST("user/iap/receipts")
	Call<UserResponse> validateIapReceipt(@Body IapReceiptRequest request);

	// library

	@GET("artists/{artistId}")
	Call<Artist> getArtist(@Path("artistId") Integer artistId);

	/**
	 * Overloads the Integer getArtist; the argument's type picks the path, and Retrofit
	 * URL-encodes the name into it.
	 */
	@GET("artists/name/{cleanName}")
	Call<Artist> getArtist(@Path("cleanName") String cleanName);

	@GET("artists/{artistId}/bundles")
	Call<ChannelBundlesResponse> getChannelBundlesAndPlans(@Path("artistId") int artistId);

	/**
	 * Same response type as getChannelBundlesAndPlans, served from the iap path and returned as an
	 * Observable.
	 */
	@GET("artists/{artistId}/bundles/iap")
	Observable<Response<ChannelBundlesResponse>> getChannelIAPBundlesAndPlans(@Path("artistId") Integer artistId);

	@GET("artists/{artistId}/albums")
	Call<AlbumList> listArtistAlbums(@Path("artistId") Integer artistId);

	@GET("artists/{artistId}/videos")
	Call<VideoLibrary> listArtistVideos(@Path("artistId") Integer artistId);

	@GET("artists/{artistId}/categories")
	Call<ArtistCategoriesResponse> listArtistCategories(@Path("artistId") Integer artistId);

	@GET("user/freetracks")
	Call<FreeTrackList> listFreeTracks();

	// playlists

	@GET("playlists/{name}")
	Call<JsonElement> getPlaylist(@Path("name") String playlistName);

	/**
	 * Same path as removeFromPlaylist; only the HTTP method decides between add and remove.
	 */
	@PUT("playlists/{name}/tracks/{trackId}")
	Call<Void> addToPlaylist(@Path("name") String playlistName, @Path("trackId") Integer trackId);

	@DELETE("playlists/{name}/tracks/{trackId}")
	Call<Void> removeFromPlaylist(@Path("name") String playlistName, @Path("trackId") Integer trackId);

	/**
	 * The Rx forms of the two calls above, hitting the same endpoints.
	 */
	@PUT("playlists/{name}/tracks/{trackId}")
	Observable<Response<Void>> addToPlaylistRx(@Path("name") String playlistName, @Path("trackId") Integer trackId);

	@DELETE("playlists/{name}/tracks/{trackId}")
	Observable<Response<Void>> removeFromPlaylistRx(@Path("name") String playlistName, @Path("trackId") Integer trackId);

	// playback

	@GET("tracks/{trackId}/playback")
	Call<PlaybackSettings> getPlaybackSettings(@Path("trackId") Integer trackId, @Query("format") String preferredStreamFormat);

	/**
	 * The download URL comes back as raw JSON for the caller to read, and sessionKey is sent as a
	 * query parameter.
	 */
	@GET("tracks/{trackId}/download")
	Call<JsonElement> getDownloadUrl(@Path("trackId") Integer trackId, @Query("sessionKey") String sessionKey);

	/**
	 * The whole list goes in one request body, serialized by the configured converter.
	 */
	@POST("playlogs")
	Call<Void> sendPlayLogs(@Body List<JsonElement> playLogs);

	/**
	 * The only method here whose Observable is not wrapped in Response.
	 */
	@GET("posts/{postId}/stream")
	Observable<VideoStream> getVideoStream(@Path("postId") Integer postId, @Query("artistId") Integer artistId);

	// feed

	@GET("artists/{artistId}/vipposts")
	Observable<Response<PostListResponse>> listVipPostsRx(@Path("artistId") Integer artistId, @Query("offset") int offset, @Query("limit") int limit);

	/**
	 * Paged by offset and limit; for example, offset 20 and limit 10 add ?offset=20&limit=10 to
	 * the path.
	 */
	@GET("artists/{artistId}/socialposts")
	Observable<Response<SocialPostsResponse>> listSocialPostsRx(@Path("artistId") Integer artistId, @Query("offset") int offset, @Query("limit") int limit);

	@GET("posts/{postId}/comments")
	Observable<Response<CommentsPage>> getCommentsForPostRx(@Path("postId") Integer postId, @Query("offset") int offset, @Query("limit") int limit);

	/**
	 * Replies are fetched per comment, with the same paging as a post's comments.
	 */
	@GET("comments/{commentId}/comments")
	Observable<Response<CommentsPage>> getCommentRepliesRx(@Path("commentId") Integer commentId, @Query("offset") int offset, @Query("limit") int limit);

	@POST("posts/{postId}/comments")
	Observable<Response<Comment>> postCommentRx(@Path("postId") Integer postId, @Body CommentBody comment);

	/**
	 * Same CommentBody as postCommentRx, posted under a comment instead of a post.
	 */
	@POST("comments/{commentId}/comments")
	Observable<Response<Comment>> postReplyRx(@Path("commentId") Integer commentId, @Body CommentBody comment);
}
