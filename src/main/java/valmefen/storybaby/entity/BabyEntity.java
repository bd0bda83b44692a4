/*
 * A plain holder of one user's account fields, with no behavior. Every member is public and
 * mutable, and birthday, the numbers and payInfo start as null or 0.
 */
package valmefen.storybaby.entity;

import java.util.Date;

/**
 * The user (a baby's account), stored as JSON in the LoginUser preference through its public
 * fields. Strings start as "" so a fresh user can be read at once.
 */
public class BabyEntity {
	public String userId = "";

	public String userName = "";

	public String nickName = "";

	/** login source: the server's UserType, "QQ" or "WEIBO" */
	public String userType = "";

	public String phone = "";

	public String realName = "";

	/** "1" male */
	public String sex = "";

	public String area = "";

	public double starLevel;

	public int growCount;

	public int playCount;

	/** device id (server key Imie) */
	public String imei = "";

	/**
	 * Null until set; unlike the strings, it has no default.
	 */
	public Date birthday;

	public String headPic = "";

	public String remark = "";

	/** QQ or Weibo user id; GetUsers looks the user up by it */
	public String openId = "";

	public String accessToken = "";

	/** when the login expires, epoch milliseconds as text */
	public String expireTime = "";

	public boolean isReg;

	/**
	 * Null when no pay record is attached.
	 */
	public PayEntity payInfo;
}
