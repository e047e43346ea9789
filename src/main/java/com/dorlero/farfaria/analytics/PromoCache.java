/*
 * Downloads a promo HTML page and the assets it references into the app cache, so the page can be
 * shown from disk instead of the network. The constructor starts the fetch at once. The index
 * response is scanned for src and url( paths, rewritten and saved, and then each asset is
 * requested and written under the promo directory. getUri returns the local file only when
 * isCached finds the index flag set and every extracted asset file present; otherwise it returns
 * the remote address.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromoCache {
	/**
	 * Asset requests keep this address's scheme and host and replace only its path.
	 */
	private static final Uri indexUri = Uri.parse("https://www.app.example/subscriptions/options_neue");

	private final Context context;
	private final RequestManager requestManager;
	/**
	 * Set only after assetPaths is assigned and the index is written, so isCached never loops over
	 * a null list.
	 */
	private boolean indexLoaded = false;
	private List<String> assetPaths = null;

	public PromoCache(RequestManager requestManager, Context context) {
		this.requestManager = requestManager;
		this.context = context;
		preloadIndex();
	}

	private void preloadIndex() {
		// With no store type nothing is fetched, so indexLoaded stays false and getUri keeps
		// returning the remote address.
		if (BuildFlags.storeType() == BuildFlags.StoreType.NONE) {
			return;
		}

		requestManager.getRequestQueue().add(new ByteArrayRequest(indexUri.toString(), new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("PPM", "Error preloading index: " + error);
			}
		}, new ResponseCallback() {
			@Override
			public void onResponse(byte[] response) {
				// Decoded with the platform default charset.
				String original = new String(response);
				// Paths are extracted before the rewrite below so they keep the leading "/" that
				// the asset requests use.
				assetPaths = extractAssetPaths(original);

				// Dropping the leading slash makes "/img/a.png" resolve relative to the saved
				// index, to promo/img/a.png beside it, which is where getAssetFile stores the
				// download.
				String withFixedUrls = original.replace("src=\"/", "src=\"").replace("url(/", "url(");

				File index = getIndexFile();
				index.getParentFile().mkdirs();
				FileUtils.writeStringToFile(index, withFixedUrls);
				indexLoaded = true;

				for (final String assetPath : assetPaths) {
					// A path containing ".." is skipped, so nothing is saved outside the promo directory.
					if (assetPath.contains("..")) {
						Log.e("PPM", "Poisoned path: " + assetPath);
						continue;
					}

					// Such a path is only logged and is still requested, because path() replaces
					// the whole path either way.
					if (!assetPath.startsWith("/")) {
						Log.e("PPM", "Asset path is relative instead of absolute");
					}

					requestManager.getRequestQueue().add(new ByteArrayRequest(indexUri.buildUpon().path(assetPath).toString(), new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("PPM", "Error preloading asset " + assetPath + ": " + error);
						}
					}, new ResponseCallback() {
						@Override
						public void onResponse(byte[] response) {
							File asset = getAssetFile(assetPath);
							asset.getParentFile().mkdirs();
							FileUtils.writeBytesToFile(asset, response);
						}
					}));
				}
			}
		}));
	}

	/**
	 * Open the cached promo screen if available, or fall back to just loading from the network
	 */
	public Uri getUri() {
		if (isCached()) {
			return getIndexFileUri();
		} else {
			return indexUri;
		}
	}

	public boolean isCached() {
		// The index and every asset it references must be on disk
		if (!indexLoaded) { return false; }
		if (!getIndexFile().exists()) { return false; }

		for (String asset : assetPaths) {
			if (!getAssetFile(asset).exists()) { return false; }
		}

		return true;
	}

	private List<String> extractAssetPaths(String index) {
		ArrayList<String> result = new ArrayList<String>();
		// The match is non-greedy, so each one ends at the first ")". Inline data: URIs are not
		// separate assets and are skipped.
		Matcher urlMatcher = Pattern.compile("url\\((.*?)\\)").matcher(index);
		while (urlMatcher.find()) {
			String match = urlMatcher.group(1);
			if (match.startsWith("data:")) {
				continue;
			}
			result.add(match);
		}

		// Duplicates are kept, so a path referenced twice is fetched and written twice.
		Matcher srcMatcher = Pattern.compile("src=\"(.*?)\"").matcher(index);
		while (srcMatcher.find()) {
			result.add(srcMatcher.group(1));
		}

		return result;
	}

	public File getIndexFile() {
		return new File(context.getCacheDir() + File.separator + "promo/index.html");
	}

	public File getAssetFile(String path) {
		// The path is resolved inside the promo directory: "/img/a.png" and "img/a.png" both map to
		// cache/promo/img/a.png.
		return new File(getIndexFile().getParentFile(), path);
	}

	public Uri getIndexFileUri() {
		return Uri.fromFile(getIndexFile());
	}

	class ByteArrayRequest extends Request<byte[]> {
		private final ResponseCallback callback;

		public ByteArrayRequest(String url, Response.ErrorListener errorListener, ResponseCallback callback) {
			super(Method.GET, url, errorListener);
			this.callback = callback;
		}

		@Override
		protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
			// Returns the raw body bytes, with a cache entry built from the response headers for
			// Volley's own cache.
			return Response.success(
				response.data,
				HttpHeaderParser.parseCacheHeaders(response)
			);
		}

		@Override
		protected void deliverResponse(byte[] response) {
			// Volley calls this with the parsed bytes, and the callback does the saving to disk.
			callback.onResponse(response);
		}
	}

	interface ResponseCallback {
		void onResponse(byte[] response);
	}
}
