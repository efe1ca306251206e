/*
 * Builds Facebook Graph API and login dialog URLs by plain string concatenation through a small
 * chained Builder. Each static helper starts from a base URI and adds path segments. It then opens
 * the query once with appendParam and adds further pairs with appendArgument. The Builder does no
 * encoding and checks no separators, so callers must keep that order and pass values that are
 * already URL-safe. Names and values are joined directly, which is why each parameter constant
 * ends with its own equals sign.
 */
package com.zenrivio.source.facebook;

import android.text.TextUtils;

import java.util.List;

/**
 * Class to build url required for facebook rest  call
 * 
 * 
 */
public class FBUrlBuilder {
	private static final String PARAM_LIMIT = "limit=";
	public static final String PARAM_SINCE = "since=";
	public static final String PARAM_VIDEOS = "videos/uploaded";
	/**
	 * Already contains the query start, so getUserId continues with appendArgument rather than
	 * appendParam.
	 */
	public static final String PARAM_ID = "?fields=email,first_name";
	public static final String PARAM_IDS = "ids=";
	public static final String PARAM_CLIENT_ID = "client_id=";
	public static final String PARAM_ACCESS_TOKEN = "access_token=";
	public static final String PARAM_INPUT_TOKEN = "input_token=";
	
	public static final String ARG_RESPONSE_TYPE = "response_type=";
	public static final String ARG_REDIRECT = "redirect_uri=";
	public static final String ARG_CODE = "code=";
	public static final String ARG_CLIENT_SECRET = "client_secret=";
	public static final String ARG_ACCESS_TOKEN = "access_token=";
	public static final String ARG_AUTH_TYPE = "auth_type=";
	public static final String ARG_SCOPE = "scope=";

	/**
	 * Batch size for fetching the items from facebook cloud.
	 */
	private static final String BATCH_SIZE = "100";
	public static final String URI_INSPECT_ACCESS_TOKEN = "https://graph.facebook.com/debug_token";
	
	public static final String PATH_PERMISSION = "permissions";
	public static final String PATH_ME = "me";
	
	public static final String URI_BASE = "https://graph.facebook.com/v2.2";
	/**
	 * Profile node base, which the video, albums and profile URIs extend.
	 */
	public static final String URI_BASE_WITH_ME = URI_BASE + "/" + PATH_ME;
	
	/**
	 * Edge names appended as path segments after the profile or an album id.
	 */
	public interface NODE {
		String ALBUMS = "albums";
		String PHOTOS = "photos";
	}

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String APP_SECREAT = "";

	public static final String URI_REDIRECT = "https://redirect.example/redirect_cloud.html";

	public static final String URI_USER_VIDEOS = URI_BASE_WITH_ME + "/" + PARAM_VIDEOS;

	public static final String URI_AUTH = "https://www.facebook.com/v2.2/dialog/oauth";

	public static final String ARG_RESP_TYPE_TOKEN = "token";
	public static final String AUTH_TYPE_REREQUEST = "rerequest";
	public static final String URI_GET_ACCESS_TOKEN = URI_BASE + "/oauth/access_token";
	
	public static final String ACCESS_TOKEN = "access_token=";
	
	/**
	 * Use builder to create URL with chaining methods.
	 */
	public static Builder getBuilder() {
		return new Builder();
	}
	
	/**
	 * Produces the profile endpoint limited to email and first_name; the token is joined with '&'
	 * because PARAM_ID already opened the query.
	 */
	public static String getUserId(String accessToken) {
		Builder builder = getBuilder().buildUpOn(URI_BASE_WITH_ME + PARAM_ID)
				.appendArgument(PARAM_ACCESS_TOKEN, accessToken);
		
		return builder.build();
	}

	/**
	 * Returns facebook login uri.
	 * 
	 * @param isRerequest true if you want to ask for declined permission again.
	 * @return facebook login uri.
	 */
	public static String getLoginUri(boolean isRerequest, String[] fbPermissions) {
		// client_id opens the query, so it must stay the first parameter; the response type,
		// redirect and optional auth type follow as arguments.
		Builder builder = getBuilder().buildUpOn(URI_AUTH)
				.appendParam(PARAM_CLIENT_ID, APP_ID)
				.appendArgument(ARG_RESPONSE_TYPE, ARG_RESP_TYPE_TOKEN)
				.appendArgument(ARG_REDIRECT, URI_REDIRECT);
		
		if (isRerequest) {
			builder.appendArgument(ARG_AUTH_TYPE, AUTH_TYPE_REREQUEST);
		}
		
		//If no array, do not add scope.
		if (null != fbPermissions && fbPermissions.length > 0) {
			StringBuilder allPermission = new StringBuilder();
			boolean isFirst = true;
			for (String permission : fbPermissions) {
				if (!isFirst) {
					allPermission.append(",");
				}
				isFirst = false;
				allPermission.append(permission);
			}
			
			builder.appendArgument(ARG_SCOPE, allPermission.toString());
		}
		
		return builder.build();
	}
	
	/**
	 * The code argument is added only when non-empty, so a null or empty code yields a request
	 * without it.
	 */
	public static String getAccessTokenUri(String code) {
		Builder builder =  getBuilder().buildUpOn(URI_GET_ACCESS_TOKEN)
		.appendParam(PARAM_CLIENT_ID, APP_ID)
		.appendArgument(ARG_REDIRECT, URI_REDIRECT)
		.appendArgument(ARG_CLIENT_SECRET, APP_SECREAT);
		
		if(!TextUtils.isEmpty(code)) {
			builder.appendArgument(ARG_CODE, code);
		}
		return builder.build();
	}
	
	/**
	 * The token under inspection opens the query and the app token follows as an argument.
	 */
	public static String getInspectingAccessTokenUri(String token, String appAccessToken) {
		return FBUrlBuilder.getBuilder()
				.buildUpOn(URI_INSPECT_ACCESS_TOKEN)
				.appendParam(PARAM_INPUT_TOKEN, token)
				.appendArgument(ACCESS_TOKEN, appAccessToken)
				.build();
	}
	
	/**
	 * Produces the permissions path with no query string, so no access token is attached here.
	 */
	public static String getPremissionUri() {
		return FBUrlBuilder.getBuilder()
				.buildUpOn(URI_BASE)
				.appendPath(PATH_ME)
				.appendPath(PATH_PERMISSION)
				.build();
	}
	
	public static String getUserVideoUri(String accesToken) {
		Builder builder =  FBUrlBuilder.getBuilder()
				.buildUpOn(URI_USER_VIDEOS)
				.appendParam(PARAM_ACCESS_TOKEN, accesToken);
		
		return builder.build();
	}
	
	public static String getMeUri(String accesToken) {
		Builder builder =  FBUrlBuilder.getBuilder()
				.buildUpOn(URI_BASE_WITH_ME)
				.appendParam(PARAM_ACCESS_TOKEN, accesToken);
		
		return builder.build();
	}
	
	public static String getAlbumsUri(String accesToken) {
		Builder builder =  FBUrlBuilder.getBuilder()
				.buildUpOn(URI_BASE_WITH_ME)
				.appendPath(NODE.ALBUMS)
				.appendParam(PARAM_ACCESS_TOKEN, accesToken)
				.appendArgument(PARAM_LIMIT, BATCH_SIZE);
		
		return builder.build();
	}

	/**
	 * Delegates with since -1, which the overload treats as no lower bound.
	 */
	public static String getAlbumPhotosUri(String accesToken, String albumId) {
		return getAlbumPhotosUri(accesToken, albumId, -1);
	}
	public static String getAlbumPhotosUri(String accesToken, String albumId, long since) {
		Builder builder =  FBUrlBuilder.getBuilder()
				.buildUpOn(URI_BASE)
				.appendPath(albumId)
				.appendPath(NODE.PHOTOS);
		
		// Only a positive since is sent, and then it opens the query and the token becomes an
		// argument; otherwise the token opens it. E.g. since 1400000000 for album 42 gives the
		// base, then /42/photos?since=1400000000&access_token=…&limit=100.
		if (since > 0) {
			builder.appendParam(PARAM_SINCE, String.valueOf(since));
			builder.appendArgument(PARAM_ACCESS_TOKEN, accesToken)
			.appendArgument(PARAM_LIMIT, BATCH_SIZE);
		} else {
			builder.appendParam(PARAM_ACCESS_TOKEN, accesToken)
			.appendArgument(PARAM_LIMIT, BATCH_SIZE);
		}
				
		return builder.build();
	}
	
	/**
	 * Joins the album ids with commas into ids= under the photos node, so an empty list gives an
	 * empty ids value and a null list throws NullPointerException in the loop.
	 */
	public static String getBatchAlbumPhotosUri(String accesToken, List<String> albumsId, String fields) {
		Builder builder =  FBUrlBuilder.getBuilder()
				.buildUpOn(URI_BASE)
				.appendPath(NODE.PHOTOS);
		
		StringBuilder allAlbumId = new StringBuilder();
		boolean isFirst = true;
		for (String albumId : albumsId) {
			if (!isFirst) {
				allAlbumId.append(",");
			}
			isFirst = false;
			allAlbumId.append(albumId);
		}
		builder.appendParam(PARAM_IDS, allAlbumId.toString())
		.appendArgument(PARAM_ACCESS_TOKEN, accesToken)
		.appendArgument(PARAM_LIMIT, fields);

		
		return builder.build();
	}
	
	/**
	 * Builder to chain method for building URI
	 */
	public static class Builder {
		/**
		 * Holds the URL in call order; build can be called repeatedly and returns the text so far.
		 */
		private StringBuilder mBuilder;
		public Builder() {
			mBuilder = new StringBuilder();
		}
		
		public Builder buildUpOn(String urlContent) {
			mBuilder.append(urlContent);
			return this;
		}
		
		/**
		 * Always writes '?', so it must be called at most once per URL and before any
		 * appendArgument.
		 */
		public Builder appendParam(String paramType, String paramValue) {
			mBuilder.append("?")
			.append(paramType)
			.append(paramValue);
			return this;
		}
		
		/**
		 * Writes '&' unconditionally, so it must follow appendParam or a base that already holds a
		 * query.
		 */
		public Builder appendArgument(String argumentName, String argumentValue) {
			mBuilder.append("&")
			.append(argumentName)
			.append(argumentValue);
			return this;
		}
		
		/**
		 * Writes '/' before the segment, so segments must be added before any query part.
		 */
		public Builder appendPath(String path) {
			mBuilder.append("/")
			.append(path);
			return this;
		}
		
		public String build() {
			return mBuilder.toString();
		}
	}
}
