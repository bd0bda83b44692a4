/*
 * Rebuilds TagEntity objects from a Parcel in the order they were written. The unassigned reads
 * skip fields TagEntity does not keep, so their position matters.
 */
package valmefen.storybaby.entity;

import android.os.Parcel;
import android.os.Parcelable;

class TagEntityCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel parcel) {
		return readTagEntity(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}

	public TagEntity readTagEntity(Parcel parcel) {
		TagEntity result = new TagEntity();

		result.tagId = parcel.readString();
		result.tagName = parcel.readString();
		result.smallPic = parcel.readString();
		parcel.readInt();
		result.uses = parcel.readInt();
		parcel.readInt();
		result.info = parcel.readString();

		// parentId travels as a string and is parsed; non-numeric text throws
		// NumberFormatException.
		result.parentId = Integer.parseInt(parcel.readString());
		result.middlePic = parcel.readString();
		parcel.readInt();
		parcel.readString();
		return result;
	}

	public TagEntity[] createArray(int size) {
		return new TagEntity[size];
	}
}
