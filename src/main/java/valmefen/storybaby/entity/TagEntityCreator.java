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

	/**
	 * Reads a fixed sequence of strings and ints. The writer must use the same order and types,
	 * since a mismatch shifts every later field.
	 */
	public TagEntity readTagEntity(Parcel parcel) {
		TagEntity result = new TagEntity();

		result.id = parcel.readString();
		result.name = parcel.readString();
		result.iconUrl = parcel.readString();
		result.type = parcel.readInt();
		result.count = parcel.readInt();
		result.sortOrder = parcel.readInt();
		result.description = parcel.readString();

		result.parentId = parcel.readString();
		result.coverUrl = parcel.readString();
		result.level = parcel.readInt();
		result.createTime = parcel.readString();
		return result;
	}

	public TagEntity[] createArray(int size) {
		return new TagEntity[size];
	}
}
