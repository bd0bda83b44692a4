/*
 * Holds an ordered list of MediaEntity items and a cursor index, and moves that cursor for
 * playback through next, previous, selection by position and selection by mediaId. Stepping can
 * leave the index out of range. resolveIndex, which getCurrent calls, normalises it, so reading
 * the current item can itself change the index. The shuffle and loop flags steer next, and a flag
 * kept by AppHelper makes the following resolve step back once.
 */
package valmefen.storybaby.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import valmefen.storybaby.util.AppHelper;

public class Playlist implements Serializable {
	private boolean loop = false;

	private boolean shuffle = false;

	/**
	 * -1 means nothing is selected yet.
	 */
	private int index = -1;

	private List items;

	public Playlist() {
		items = new ArrayList();
	}

	public Playlist(List items) {
		// A new instance has no list yet, so this always creates one. The items are copied, so
		// later changes to the caller's list do not reach the playlist.
		if (this.items == null) {
			this.items = new ArrayList();
		} else {
			this.items.clear();
		}
		for (Iterator i = items.iterator(); i.hasNext();) {
			MediaEntity item = (MediaEntity) i.next();
			this.items.add(item);
		}
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public boolean isEmpty() {
		return items.size() == 0;
	}

	public void next() {
		if (isEmpty()) {
			return;
		}

		if (isShuffle()) {
			Random rand = new Random();
			// With a single item the loop is skipped and offset stays 0, so the index lands on
			// that item.
			int offset = 0;

			// pick a random index different from the current one
			while (size() != 1) {
				offset = rand.nextInt(size());
				if (offset != index) {
					break;
				}
			}
			index = offset;
		} else {
			// Without loop, stepping past the last item leaves index at size, e.g. 3 for three
			// items, and resolveIndex later turns that into 0.
			index += 1;
			if (isLoop()) {
				index = index % this.items.size();
			}
		}
	}

	public void previous() {
		if (isEmpty()) {
			return;
		}
		index -= 1;
		// Wraps backward regardless of loop: from 0 or -1 it moves to the last item.
		if (index < 0) {
			index = items.size() - 1;
		}
	}

	public void setIndex(int index) {
		if (isEmpty()) {
			return;
		}
		if (index < 0 || index >= items.size()) {
			return;
		}
		this.index = index;
	}

	public void selectEntity(MediaEntity entity) {
		for (int i = 0; i < this.items.size(); i++) {
			MediaEntity ent = (MediaEntity) this.items.get(i);
			// The first item with the same mediaId is selected; if none matches, the index is
			// unchanged.
			if (ent.mediaId.equals(entity.mediaId)) {
				this.setIndex(i);
				break;
			}
		}
	}

	/**
	 * Normalises index before use: -1 becomes 0, and past the end becomes 0. With the
	 * indexAfterPos flag set it steps back one, e.g. index 2 of 3 becomes 1, but never below 0.
	 */
	public int resolveIndex() {
		if (this.isEmpty()) {
			index = -1;
		}
		if (index == -1) {
			if (!this.isEmpty()) {
				index = 0;
			}
		}
		// when the flag is set, step back one item and clear it
		if (AppHelper.getIndexAfterPos() == true) {
			if (index == this.items.size() - 1 && index > 0) {
				index = this.items.size() - 2;
			} else if (index <= 0 || index >= this.items.size()) {
				if (!this.isEmpty()) {
					index = 0;
				}
			} else {
				index -= 1;
			}
			AppHelper.setIndexAfterPos(false);
		} else if (index >= this.items.size()) {
			if (!this.isEmpty()) {
				index = 0;
			}
		}
		return index;
	}

	public MediaEntity getCurrent() {
		MediaEntity cur = null;
		if (!this.isEmpty()) {
			cur = (MediaEntity) this.items.get(resolveIndex());
		}
		return cur;
	}

	public List getItems() {
		return items;
	}

	public void add(MediaEntity entity) {
		for (int i = 0; i < items.size(); i++) {
			MediaEntity ent = (MediaEntity) items.get(i);
			// Items whose mediaId is already present are skipped, while addAll appends without
			// this check.
			if (ent.mediaId.equals(entity.mediaId)) {
				return;
			}
		}
		this.items.add(entity);
	}

	public void addAll(List ents) {
		this.items.addAll(ents);
	}

	public int size() {
		return this.items == null ? 0 : this.items.size();
	}

	public void clear() {
		if (this.items != null) {
			this.items.clear();
		}
	}
}
