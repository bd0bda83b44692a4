/*
 * Turns the keyword reply of a SearchView.KeywordTask into strings on the SearchView. A reply that
 * parses as an ErrorResponse, or is blank, stops early. Otherwise each ReturnList entry's KeyWords
 * value is appended to searchView.keywords, and that list is published as the holder payload. A
 * JSON parse failure is logged and replaced by an ErrorResponse carrying the parse-failure string,
 * with no payload set.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class KeywordParseCallback extends ResponseListener {
	final SearchView.KeywordTask owner;
	private final ResultHolder holder;
	KeywordParseCallback(SearchView.KeywordTask keywordTask,
			ResultHolder resultHolder) {
		owner = keywordTask;
		holder = resultHolder;
	}

	@Override
	public void onError(Object tag, StoryRequest request, Exception exception) {
		
	}

	@Override
	public void onRawResponse(Object tag, StoryRequest request, String result) {
		holder.item = ErrorResponse.parse(result);
		if (holder.item != null) {
			return;	// 与服务器通讯的错误，不做处理
		}
		// message is set before the blank check, so a whitespace-only reply still leaves its raw
		// text in the holder but no payload.
		holder.message = result;
		if(result.trim().length() <1){
			return;	// 没有获得内容，不做处理
		}

		try {
			org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
			org.json.simple.JSONObject root = (org.json.simple.JSONObject)parser.parse(holder.message);
			org.json.simple.JSONArray array = (org.json.simple.JSONArray)root.get("ReturnList");
			int total = array.size();
			for (int i = 0; i < total; i ++) {
				org.json.simple.JSONObject obj = (org.json.simple.JSONObject) array.get(i);
				String keywords = (String)obj.get("KeyWords");
				// This method does not clear searchView.keywords first; each entry is appended
				// after whatever the list already holds.
				owner.searchView.keywords.add(keywords);
			}
		} catch (org.json.simple.parser.ParseException e) {
			AppHelper.logException(e);
			holder.item = new ErrorResponse();
			holder.item.code = R.string.error_parsejson_fail;
			holder.item.message = owner.searchView.getString(R.string.error_parsejson_fail);
			return;
		}

		// Reached only after a successful parse; the payload is the same list object as
		// searchView.keywords, not a copy, so later changes to one show in the other.
		holder.payload = owner.searchView.keywords;
		
	}
}
