/*
 * Parses the recent-stories response into MediaEntity objects and puts the list on both the page
 * and the shared ResultHolder. A transport failure or an error body becomes an ErrorResponse in
 * the holder. A non-error, non-blank body is parsed as JSON and read from its "ReturnList" array.
 * The loading indicator is dismissed at the end of every raw-response path, whether the body was
 * an error, blank, parsed or unparseable.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class LatelyListCallback extends ResponseListener {
    final PageBabyLately.StoryListTask owner;
    private final ResultHolder holder;

    LatelyListCallback(PageBabyLately.StoryListTask owner, ResultHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onError(Object userData, StoryRequest req, Exception e) {
        // onError only fills the holder and does not dismiss the loading indicator.
        this.holder.item = new ErrorResponse();
        // Only the exact ServerException class gives the server error; every other exception,
        // subclasses included, is treated as a network failure.
        if (e.getClass().equals(ServerException.class)) {
            this.holder.item.code = R.string.error_ServerErr;
            this.holder.item.message = owner.lately.getString(R.string.error_ServerErr);
        } else {
            this.holder.item.code = R.string.error_NetWorkErr;
            this.holder.item.message = owner.lately.getString(R.string.error_NetWorkErr);
        }
    }

    @Override
    public void onRawResponse(Object userData, StoryRequest req, String resp) {
        // A body that ErrorResponse.parse recognizes stays as the item, and no media are parsed
        // from it.
        this.holder.item = ErrorResponse.parse(resp);
        if (this.holder.item == null) {
            this.holder.message = resp;
            // For a blank body, message keeps the raw text and payload and items stay
            // untouched.
            if (resp.trim().length() > 0) {
                try {
                    JSONParser parser = new JSONParser();
                    // The parsed root is cast to JSONObject, and ReturnList to JSONArray; only a
                    // ParseException is turned into an error response below.
                    JSONObject json = (JSONObject) parser.parse(this.holder.message);
                    JSONArray list = (JSONArray) json.get("ReturnList");

                    // An empty ReturnList still gives an empty list, which then replaces the
                    // page's items.
                    List<MediaEntity> medias = new ArrayList<MediaEntity>();
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject item = (JSONObject) list.get(i);
                        MediaEntity entity = new MediaEntity();
                        entity.mediaId = (String) item.get("MediaID");
                        // Each numeric field goes through toString and parseInt, so a JSON number
                        // 2048 and the string "2048" both give 2048.
                        entity.categoryId = Integer
                                .parseInt(item.get("CategoryId").toString());
                        entity.title = (String) item.get("Title");
                        entity.tag = (String) item.get("Tag");
                        entity.author = (String) item.get("Author");
                        entity.album = (String) item.get("Album");
                        entity.format = (String) item.get("Format");
                        entity.size = Integer.parseInt(item.get("Size").toString());
                        entity.duration = Integer
                                .parseInt(item.get("Duration").toString());
                        entity.hits = Integer.parseInt(item.get("Hits").toString());
                        entity.errors = Integer.parseInt(item.get("Errors")
                                .toString());
                        entity.hasSubTitle = (String) item.get("HasSubTitle");
                        entity.subTitle = (String) item.get("SubTitle");
                        entity.isPay = (String) item.get("IsPay");

                        // This callback only ever sets loading to true, so one paid item
                        // makes the whole page need the membership check.
                        if (entity.isPay.equals("1"))
                            this.owner.lately.loading = true;

                        entity.growCount = Integer.parseInt(item
                                .get("GrowCount").toString());
                        entity.playCount = Integer.parseInt(item
                                .get("PlayCount").toString());
                        entity.goodCount = Integer
                                .parseInt(item.get("GoodCount").toString());
                        entity.disCount = Integer.parseInt(item.get("DisCount")
                                .toString());
                        entity.info = (String) item.get("Info");
                        entity.downCount = Integer.parseInt(item
                                .get("DownCount").toString());
                        entity.favoriteCount = Integer.parseInt(item.get(
                                "FavoriteCount").toString());
                        entity.url = (String) item.get("Url");
                        entity.bigPic = (String) item.get("BigPic");
                        entity.middlePic = (String) item.get("MiddlePic");
                        entity.smallPic = (String) item.get("SmallPic");

                        medias.add(entity);
                    }
                    // The page's items and the holder's payload hold the same list object, so
                    // changing one shows through the other.
                    this.owner.lately.items = medias;
                    this.holder.payload = medias;
                } catch (ParseException exception) {
                    AppHelper.logException(exception);
                    this.holder.item = new ErrorResponse();
                    this.holder.item.code = R.string.error_parsejson_fail;
                    this.holder.item.message = owner.lately.getString(R.string.error_parsejson_fail);
                }
            }
        }
        // This line sits outside both ifs, so the indicator is dismissed after error bodies, blank
        // bodies, parse failures and successful parses alike.
        AppHelper.dismissLoading();
    }
}
