/*
 * A public-field data holder with no logic; every field starts at 0, false or null.
 */
package valmefen.storybaby.entity;

/**
 * A story category; a negative categoryId marks a top-level entry.
 */
public class CategoryEntity {
	public int categoryId;

	public String name;

	public int total;

	public String info;

	public boolean hasChild;

	public String iconUrl;

	public String iconUrl2;

	public int version;

	public int minAge;

	public int maxAge;
}
