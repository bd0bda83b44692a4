/*
 * Handles the response to a category-list request. Errors become an ErrorResponse, as in the other
 * request callbacks. A normal JSON reply is parsed into CategoryEntity objects and stored in
 * result.payload. It is also cached through the app: the top-level Version is saved for the
 * requested parent categoryId, and the ReturnList array is saved as that parent's children.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.CategoryEntity;
import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class CategoryListCallback extends ResponseListener {
	final TabCategory.CategoryTask loader;
	private final ResultHolder result;

	CategoryListCallback(TabCategory.CategoryTask categoryTask, ResultHolder result) {
		loader = categoryTask;
		this.result = result;
	}

	@Override
	public void onError(Object sender, StoryRequest request, Exception e) {
		result.item = new ErrorResponse();
		if (e.getClass().equals(ServerException.class)) {
			result.item.code = R.string.error_ServerErr;
			result.item.message = loader.tabCategory.getString(R.string.error_ServerErr);
		} else {
			result.item.code = R.string.error_NetWorkErr;
			result.item.message = loader.tabCategory.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object sender, StoryRequest request,
			String response) {
		result.item = ErrorResponse.parse(response);
		if (result.item == null) {
			result.message = response;

			// A blank body leaves item and payload unset, with only the raw text in
			// result.message.
			if (result.message.trim().length() > 0) {
				try {
					org.json.simple.JSONObject responseJson = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser()
							.parse(result.message);

					// Numbers are read via toString and then parseInt, so a JSON number 3 and a
					// string "3" both give 3.
					int categoryVersion = Integer.parseInt(responseJson.get(
							"Version").toString());

					// The version is saved before the entries are converted, so it is already
					// stored if a later entry throws.
					loader.tabCategory.app.saveCategoryVersion(
							loader.categoryId, categoryVersion);

					org.json.simple.JSONArray rets = (org.json.simple.JSONArray) responseJson
							.get("ReturnList");
					List<CategoryEntity> categoryList = new ArrayList<CategoryEntity>();
					// Each entry must carry every key read below; Name, Info and both icon URLs
					// are cast to String and may be null when missing.
					for (int i = 0; i < rets.size(); i++) {
						org.json.simple.JSONObject ret = (org.json.simple.JSONObject) rets.get(i);
						int categoryId = Integer.parseInt(ret.get(
								"CategoryId").toString());
						String name = (String) ret.get("Name");
						String info = (String) ret.get("Info");
						int total = Integer.parseInt(ret.get("Total")
								.toString());
						boolean hasChild = Boolean.parseBoolean(ret
								.get("HasChild").toString());
						String iconUrl = (String) ret.get("IconUrl");
						String iconUrl2 = (String) ret.get("IconUrl2");
						int version = Integer.parseInt(ret.get("Version")
								.toString());
						CategoryEntity entity = new CategoryEntity();
						entity.categoryId = categoryId;
						entity.name = name;
						entity.info = info;
						entity.total = total;
						entity.hasChild = hasChild;
						entity.iconUrl = iconUrl;
						entity.iconUrl2 = iconUrl2;
						entity.version = version;
						categoryList.add(entity);
					}

					// The parent's children are cached as the array re-serialized to text, and
					// only after every entry has converted.
					loader.tabCategory.app.saveCategoriesInParent(loader.categoryId,
							rets.toJSONString());

					result.payload = categoryList;
				} catch (org.json.simple.parser.ParseException e) {
					AppHelper.logException(e);
					result.item = new ErrorResponse();
					result.item.code = R.string.error_parsejson_fail;
					result.item.message = loader.tabCategory.getString(R.string.error_parsejson_fail);
				}
			}
		}
	}
}
