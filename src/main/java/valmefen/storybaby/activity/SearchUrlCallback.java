/*
 * Resolves the real download address of one MediaEntity for TabSearch.SearchUrlTask. The response
 * is parsed with a new SogouSearchProvider, and the entity is put in holder.payload only if the
 * address passes the checks. Errors become an ErrorResponse in holder.item, as in the other search
 * callbacks.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.HttpUtils;
import valmefen.storybaby.util.SearchProvider;
import valmefen.storybaby.util.SogouSearchProvider;

class SearchUrlCallback extends ResponseListener {

	SearchUrlCallback(TabSearch.SearchUrlTask parent, ResultHolder holder,
			MediaEntity entity) {
		owner = parent;
		this.holder = holder;
		this.entity = entity;
	}

	final TabSearch.SearchUrlTask owner;
	private final ResultHolder holder;
	private final MediaEntity entity;

	@Override
	public void onError(Object sender, StoryRequest request, Exception error) {
		System.out.println("onError");
		holder.item = new ErrorResponse();

		if (error instanceof ServerException) {
			holder.item.code = R.string.error_ServerErr;
			holder.item.message = owner.host.getString(R.string.error_ServerErr);
		} else {
			holder.item.code = R.string.error_NetWorkErr;
			holder.item.message = owner.host
					.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object sender, StoryRequest request,
			String response) {

		SearchProvider parser = new SogouSearchProvider();
		// entity.url is overwritten before it is checked, so a rejected address still stays on the
		// entity.
		entity.url = parser.parseDownloadUrl(response);
		AppHelper.logDebug("RealUrl:" + entity.url);

		// A url of 10 characters or fewer is rejected, while one of 11 goes on to the
		// HttpUtils.getHeaders test. On rejection holder.payload stays unset and holder.item stays
		// null.
		if (entity.url == null || entity.url.length() <= 10
				|| HttpUtils.getHeaders(entity.url) == null) {
			return;
		}
		holder.payload = entity;
	}

}
