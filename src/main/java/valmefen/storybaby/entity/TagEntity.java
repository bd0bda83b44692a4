/*
 * A public-field holder for one tag's data, with no logic; every field starts as null or 0.
 */
package valmefen.storybaby.entity;

public class TagEntity {
	public String tagId;

	public String tagName;

	public String middlePic;

	public String smallPic;

	public int ownerId;

	public int ownerType;

	public int parentId;

	public String resourceName;

	public int uses;

	public String info;
}
