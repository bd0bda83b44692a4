/*
 * A Serializable holder of one story's fields, with no logic, so it can be passed whole in an
 * Intent or Bundle extra.
 */
package valmefen.storybaby.entity;

import java.io.Serializable;

/**
 * One story as the server lists it (keys MediaID ... SmallPic) and PlayListDetail stores it.
 * Numbers default to 0 and strings to "", since every field is bound when a story is stored.
 */
public class MediaEntity implements Serializable {
	public String mediaId = "";

	public int categoryId;

	public String title = "";

	public String tag = "";

	public String author = "";

	public String album = "";

	public String format = "";

	/** bytes */
	public int size;

	/** seconds */
	public int duration;

	public int regDate;

	public int hits;

	public int errors;

	/** "1" when subTitle holds lyrics */
	public String hasSubTitle = "";

	public String subTitle = "";

	/** "1" for members only */
	public String isPay = "";

	/** shown as the star rating */
	public int growCount;

	public int playCount;

	public int goodCount;

	public int disCount;

	public String info = "";

	public int downCount;

	public int favoriteCount;

	/** audio file, played and downloaded */
	public String url = "";

	public String bigPic = "";

	public String middlePic = "";

	public String smallPic = "";

	/** speed level of a web search result */
	public int level;
}
