/*
 * Loads ads by trying the given requests one after another until one returns at least one inline
 * ad, then reports the outcome to the adman dispatcher as a RequestEvent. A single
 * RequestVerification instance, kept across loads, refuses new loads after repeated failures and
 * tracks how old the last received VAST is. A loading flag stops a second load from starting while
 * one is in flight. Before each request is fetched, a LOAD event carries the extra URL parameters.
 * The VAST history from the last finished load is kept for getHistory.
 */
package com.pelrorio.adman.source;

import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.variable.SystemServiceUtil;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.vast.VASTLoader;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTInline;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdmanSource extends BaseAdmanModule {
	public final static String ID = "source";
	private final static String TAG = "Adman." + AdmanSource.class.getSimpleName();

	/**
	 * True from the start of a load until its callback runs; a load call in that window returns
	 * without dispatching anything.
	 */
	private boolean loading;
	/**
	 * Shared with every load: each result updates it, and setParameters sets its limits.
	 */
	private RequestVerification requestVerification = new RequestVerification();
	/**
	 * Cleared when a load starts and set from the result, so it is null while loading and after a
	 * failure whose exception carries no history, such as an error on the last request.
	 */
	private List<VAST> vastHistory;

	public AdmanSource() {
	}

	@Override
	public String getId() {
		return ID;
	}

	public void load(final AdmanRequest[] requests) {
		// A refused call dispatches REQUEST_VERIFICATION_FAILED with the first request, or with
		// null for an empty array; a call made while loading dispatches nothing.
		final boolean isAllowed = requestVerification.isAllowed();
		if (loading || !isAllowed) {
			Log.d(TAG, String.format("loading: %b, isAllowed: %b, verification: %s", loading, isAllowed, requestVerification.toString()));
			if (!isAllowed)
				getAdman().getDispatcher().dispatch(new RequestEvent(requests.length > 0 ?
					requests[0] : null, RequestEvent.Type.REQUEST_VERIFICATION_FAILED));
			return;
		}
		loading = true;
		vastHistory = null;
		// A new loader is built for each load.
		new AdmanLoader(getAdman()).GET(requests, new ICallback<AdmanLoaderResponse>() {
			@Override
			public void onSuccess(final AdmanLoaderResponse response) {
				loading = false;
				vastHistory = response.history;
				// Success clears the failure count and restarts VAST expiry using the "Expires"
				// values of the returned ads.
				RequestVerification.updateValues(requestVerification, false, response.ads);
				getAdman().getDispatcher().dispatch(new RequestEvent(response.request, RequestEvent.Type.SUCCESS, response.ads, response.byteArray));
			}

			@Override
			public void onFail(final Throwable e) {
				loading = false;
				// Every failure counts toward the failure limit, including an answer that had no
				// inline ads.
				RequestVerification.updateValues(requestVerification, true, null);
				// The empty case is checked first because it is a subclass: it becomes NONE with
				// the ads and raw bytes, and any other loader failure becomes FAILED.
				if (e instanceof AdmanLoaderEmptyException) {
					final AdmanLoaderEmptyException ex = (AdmanLoaderEmptyException) e;
					vastHistory = ex.history;
					getAdman().getDispatcher().dispatch(new RequestEvent(ex.request, RequestEvent.Type.NONE, ex.ads, ex.byteArray));
				} else if (e instanceof AdmanLoaderException) {
					final AdmanLoaderException ex = (AdmanLoaderException) e;
					vastHistory = ex.history;
					getAdman().getDispatcher().dispatch(new RequestEvent(ex.request, RequestEvent.Type.FAILED));
				} else {
					throw new RuntimeException("Unsupported exception", e);
				}
			}
		});
	}

	public void setParameters(final Bundle bundle) {
		if (bundle == null) return;
		// Values are read in seconds, and a missing key falls back to its default, so any non-null
		// bundle resets all three limits.
		requestVerification.setTimeoutRequestFail(bundle.getLong("adman.timeout_fail_request_sec", RequestVerification.DEFAULT_TIMEOUT_REQUEST_FAIL_SEC));
		requestVerification.setCountMaxFail(bundle.getInt("adman.count_max_fail_request", RequestVerification.DEFAULT_MAX_FAIL));
		requestVerification.setTimeExpirationVAST(bundle.getLong("adman.time_expiration_vast_sec", RequestVerification.DEFAULT_TIME_EXPIRATION_VAST_SEC));
	}

	@Override
	public EventType[] eventTypes() {
		// The module declares no event types of its own.
		return new EventType[0];
	}

	public boolean hasValidVAST() {
		final boolean valid = requestVerification.hasValidVAST();
		if (!valid) {
			Log.d(TAG, requestVerification.toString());
		}
		return valid;
	}

	public List<VAST> getHistory() {
		return vastHistory;
	}

	private static class AdmanLoader extends VASTLoader {

		private final IAdman adman;

		public AdmanLoader(final IAdman adman) {
			this.adman = adman;
		}

		/**
		 * Collects the extra parameters, reports them in a LOAD event, then builds the URL from
		 * them. The language uses a hyphen, so a locale printed as "en_US" is sent as "en-US";
		 * audio output and network type are left out when they are NONE.
		 */
		private String buildUrl(final AdmanRequest request) {
			final Map<String, String> extra = new HashMap<>();
			extra.put("version", adman.getVersion());
			extra.put("lang", Locale.getDefault().toString().replace("_", "-"));

			final SystemServiceUtil.AudioType audioType = SystemServiceUtil.getAudioType(adman.getContext());
			if (audioType != SystemServiceUtil.AudioType.NONE) {
				extra.put("audio_output", audioType.type);
			}
			final SystemServiceUtil.NetworkType networkType = SystemServiceUtil.getNetworkType(adman.getContext());
			if (networkType != SystemServiceUtil.NetworkType.NONE) {
				extra.put("network_type", networkType.type);
			}
			adman.getDispatcher().dispatch(new RequestEvent(request, RequestEvent.Type.LOAD, extra));
			return request.buildUrl(adman.getUser(), extra);
		}

		private Map<String, String> buildHeaders() {
			Map<String, String> headers = new HashMap<>();
			// The Referer header carries the app's package name.
			headers.put("Referer", adman.getContext().getPackageName());
			return headers;
		}

		public void GET(final AdmanRequest[] requests, final ICallback<AdmanLoaderResponse> callback) {
			// An empty array fails at once instead of indexing into it, as a loader failure with no
			// request, so the caller reports it as FAILED.
			if (requests.length == 0) {
				callback.onFail(new AdmanLoaderException(null, new ArrayIndexOutOfBoundsException()));
				return;
			}
			next(0, requests, callback);
		}

		/**
		 * Tries requests[index]. A result with at least one inline ad ends the chain; an error or
		 * an empty result moves on to index + 1, and only the last request's failure reaches the
		 * callback. For example, with three requests where the first errors, the second is empty
		 * and the third has ads, the caller gets SUCCESS for the third.
		 */
		private void next(final int index, final AdmanRequest[] requests, final ICallback<AdmanLoaderResponse> callback) {
			final AdmanRequest request = requests[index];
			final String url = buildUrl(request);
			Log.d(TAG, "request: " + url);

			GET(url, buildHeaders(), new ICallback<VAST>() {
				@Override
				public void onSuccess(final VAST vast) {
					Log.d(TAG, "response: " + vast);
					Log.d(TAG, "onSuccess: " + vast);
					List<VASTInline> ads = VASTInline.toVASTInline(vast.ads);
					if (ads == null || ads.size() == 0) {
						final List<VASTAd> vastAds = vast != null ? vast.ads : null;
						final byte[] byteArray = vast != null ? vast.byteArray : null;
						// An empty result goes through onFail so that it falls through to the next
						// request just as an error would.
						onFail(new AdmanLoaderEmptyException(request, vastAds, byteArray, history));
					} else {
						callback.onSuccess(new AdmanLoaderResponse(request, vast.ads, vast.byteArray, history));
					}
				}

				@Override
				public void onFail(final Throwable e) {
					Log.d(TAG, "onFail: " + e.getLocalizedMessage());
					e.printStackTrace();
					if (index < requests.length - 1) {
						next(index + 1, requests, callback);
					} else {
						// An empty-result exception passes through unchanged, so the caller can
						// tell NONE from FAILED; any other error is wrapped together with the
						// request that failed.
						callback.onFail(e instanceof AdmanLoaderException ? e : new AdmanLoaderException(request, e));
					}
				}
			});
		}
	}

	/**
	 * Success payload: the request that produced ads, its ads, its raw bytes and the loader
	 * history.
	 */
	private static class AdmanLoaderResponse {
		public final AdmanRequest request;
		public final List<VASTAd> ads;
		public final byte[] byteArray;
		public final List<VAST> history;

		public AdmanLoaderResponse(final AdmanRequest request, final List<VASTAd> ads, final byte[] byteArray, final List<VAST> history) {
			this.request = request;
			this.ads = ads;
			this.byteArray = byteArray;
			this.history = history;
		}
	}

	@SuppressWarnings("WeakerAccess")
	private static class AdmanLoaderException extends Exception {
		public final AdmanRequest request;
		public final List<VASTAd> ads;
		public final byte[] byteArray;
		public final List<VAST> history;
		public final Throwable original;

		public AdmanLoaderException(final AdmanRequest request) {
			this(request, null);
		}

		public AdmanLoaderException(final AdmanRequest request, final Throwable original) {
			this(request, null, null, null, original);
		}

		public AdmanLoaderException(final AdmanRequest request, final List<VASTAd> ads, final byte[] byteArray, final List<VAST> history, final Throwable original) {
			this.request = request;
			this.ads = ads;
			this.byteArray = byteArray;
			this.original = original;
			this.history = history;
		}
	}

	/**
	 * Marks a response with no inline ads; it has no cause, and its ads and bytes are kept for the
	 * NONE event.
	 */
	private static class AdmanLoaderEmptyException extends AdmanLoaderException {

		public AdmanLoaderEmptyException(final AdmanRequest request) {
			this(request, null, null, null);
		}

		public AdmanLoaderEmptyException(final AdmanRequest request, final List<VASTAd> ads, final byte[] byteArray, final List<VAST> history) {
			super(request, ads, byteArray, history, null);
		}
	}
}
