/*
 * A public-field holder in which every field is text, dates and money included, and all start as
 * null.
 */
package valmefen.storybaby.entity;

/**
 * The user's pay record (key Pay of a GetUsers reply); status "1" means paid.
 */
public class PayEntity {
	public String userId;

	public String beginDate;

	public String buyType;

	public String endDate;

	public String money;

	public String payDate;

	public String payType;

	public String recordId;

	public String status;
}
