/*
 * Collects search results for TabSearch.SearchDetailTask into a ResultHolder. The SearchProvider
 * given at construction turns the raw response into a list of MediaEntity. A failed request sets
 * holder.item to an ErrorResponse, with server errors told apart from all other failures.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.SearchProvider;

class SearchListCallback extends ResponseListener {

	SearchListCallback(TabSearch.SearchDetailTask parent, ResultHolder holder,
			SearchProvider provider) {
		owner = parent;
		this.holder = holder;
		this.parser = provider;
	}

	final TabSearch.SearchDetailTask owner;
	private final ResultHolder holder;
	private final SearchProvider parser;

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

		ArrayList<MediaEntity> list = parser.parseSongList(response);
		// A null list from parseSongList leaves holder.payload untouched and sets no holder.item,
		// so neither a result nor an error is recorded.
		if (list != null) {
			holder.payload = list;
		}
	}

}
