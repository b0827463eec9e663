/*
 * Loads a VAST document and follows its wrapper chain on the same loader. Each response is parsed,
 * added to history and merged with the previous wrapper. While the response is a wrapper, its
 * adTagURI is requested in turn, until an inline response or the depth limit ends the chain.
 */
package com.pelrorio.vast;

import android.util.Log;

import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.w3c.dom.Document;

public class VASTLoader extends Loader<VAST> {
	private final static int DEPTH_LIMIT = 10;

	private int depth = 0;
	private VAST parent;
	
	protected List<VAST> history = new ArrayList<VAST>();

	//region Loader
	@Override
	protected void onResponse(Response response, ICallback<VAST> cb) throws Exception {
		// The body is read into bytes once so it can be parsed and also kept inside the VAST
		// object.
		byte[] body = XmlLoader.toByteArray(response.body().source().inputStream());

		Document doc = XmlLoader.extractDocument(new ByteArrayInputStream(body));
			
		List<VASTAd> ads = VASTParser.parseDocument(doc);
		if (ads.size() < 1) {
			ads = VASTParser.parseDocument(doc, "/VAST");
		}
		
		final VAST response_vast = new VAST(ads, body);

		history.add(response_vast);

		if (parent != null) {
			VASTParser.merge(response_vast, parent);
		}

		if (response_vast.isWrapper()) {
			parent = response_vast;
			depth++;
			
			// depth is raised before the check, so ten wrappers are followed and the eleventh
			// fails.
			if (depth > DEPTH_LIMIT) {
				cb.onFail(new VASTException("Depth limit exceeded"));
				return;
			}

			String url = response_vast.getWrapper().adTagURI;

			Log.d("VASTLoader", "adTagURI: " + url);

			runRequest(url);
		} else {
			cb.onSuccess(response_vast);
		}
	}

	@Override
	public void doRelease() {
		super.doRelease();
		depth = 0;
		// A later request on this loader starts a chain of its own.
		parent = null;
	}
	//endregion
}
