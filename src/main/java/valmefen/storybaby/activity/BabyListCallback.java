/*
 * Fills a ResultHolder for the baby-list request of TabStoryBabys.RequestBabyUserTask. A failure
 * is recorded as an ErrorResponse in holder.item, with a string resource id as code and that
 * string's text as message. A successful body is kept in holder.message and parsed as JSON into
 * BabyEntity objects, which go into holder.payload.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class BabyListCallback extends ResponseListener {

	BabyListCallback(TabStoryBabys.RequestBabyUserTask parent, ResultHolder holder) {
		owner = parent;
		this.holder = holder;
	}

	final TabStoryBabys.RequestBabyUserTask owner;
	private final ResultHolder holder;

	@Override
	public void onError(Object sender, StoryRequest request, Exception error) {
		holder.item = new ErrorResponse();

		// Comparing classes with equals matches ServerException itself only, so a subclass of it
		// takes the network-error branch.
		if (error.getClass().equals(ServerException.class)) {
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

		// Check the error.
		holder.item = ErrorResponse.parse(response);
		// A null result from ErrorResponse.parse counts as success. Any other result stays in
		// holder.item as the error, and parsing stops.
		if (holder.item == null) {
			// the request was successfully.
			holder.message = response;
		} else {
			return;
		}
		// A blank body leaves holder.payload unset and holder.item null.
		if (holder.message.trim().length() > 0) {
			org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
			org.json.simple.JSONObject element;
			try {
				element = (org.json.simple.JSONObject) parser
						.parse(holder.message);
				// Fails with an exception when the version is not a number.
				Integer.parseInt(element.get("Version").toString());
				org.json.simple.JSONArray babyArray = (org.json.simple.JSONArray) element
						.get("ReturnList");

				List<BabyEntity> entities = new ArrayList<BabyEntity>();
				// Each ReturnList element becomes one BabyEntity. Keys are matched exactly, so
				// headPic is read with a lower-case h, and a missing key leaves that field null.
				for (int i = 0; i < babyArray.size(); i++) {
					org.json.simple.JSONObject o = (org.json.simple.JSONObject) babyArray.get(i);
					BabyEntity entity = new BabyEntity();
					entity.userId = (String) o.get("UserId");
					entity.nickName = (String) o.get("NickName");

					// initialize the user-infos.
					entity.realName = (String) o.get("RealName");
					entity.area = (String) o.get("Area");
					entity.headPic = (String) o.get("headPic");
					entity.remark = (String) o.get("Remark");
					entities.add(entity);
				}
				// The payload is set only after every element has been read, so a parse failure
				// never leaves a partial list.
				holder.payload = entities;
			} catch (org.json.simple.parser.ParseException e) {

				// On a ParseException, holder.item is replaced by a parse-failure error, while
				// holder.message still holds the raw body.
				AppHelper.logException(e);
				holder.item = new ErrorResponse();
				holder.item.code = R.string.error_parsejson_fail;
				holder.item.message = owner.host
						.getString(R.string.error_parsejson_fail);
			}

		}
	}

}
