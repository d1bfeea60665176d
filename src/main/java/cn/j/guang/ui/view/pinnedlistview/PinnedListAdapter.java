package cn.j.guang.ui.view.pinnedlistview;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Flattens sections into one list where each pinned section adds a header row before its items.
 * Example: two pinned sections of 2 and 3 items give header 0, items 1-2, header 3, items 4-6,
 * count 7.
 */
public abstract class PinnedListAdapter extends BaseAdapter implements
		PinnedHeaderListView.PinnedHeaderAdapter {
	private static int headerViewType;
	private static int itemViewType;

	/**
	 * All three caches are keyed by flat position or section and stay valid only until the next
	 * notify call clears them.
	 */
	private SparseArray<Integer> sectionForPositionCache = new SparseArray<Integer>();
	private SparseArray<Integer> positionCache = new SparseArray<Integer>();
	private SparseArray<Integer> sectionSizeCache = new SparseArray<Integer>();

	/**
	 * -1 means not computed yet; any value of 0 or more is returned as is.
	 */
	private int cachedCount = -1;
	private int cachedSectionCount = -1;


	/**
	 * Caches are dropped before super notifies observers, so anything that queries the adapter
	 * during notification sees fresh counts.
	 */
	@Override
	public void notifyDataSetChanged() {
		sectionForPositionCache.clear();
		positionCache.clear();
		sectionSizeCache.clear();
		cachedCount = -1;
		cachedSectionCount = -1;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		sectionForPositionCache.clear();
		positionCache.clear();
		sectionSizeCache.clear();
		cachedCount = -1;
		cachedSectionCount = -1;
		super.notifyDataSetInvalidated();
	}

	public abstract int computeSectionCount();

	public abstract int getCountForSection(int section);

	public abstract Object getItemInSection(int section, int position);

	public abstract long getItemIdInSection(int section, int position);

	@Override
	public abstract View getSectionHeaderView(int section, View convertView,
			ViewGroup parent);

	public abstract View getSectionItemView(int section, int position,
			View convertView, ViewGroup parent);

	/**
	 * Subclasses can override this to change the pin state of a section
	 * 
	 * @param section
	 *            the section to check
	 * @return true if the section header should stay visible
	 */
	@Override
	public boolean isSectionPinned(int section) {
		return true;
	}

	/**
	 * Overriding either view type count changes getViewTypeCount, and every value from
	 * getItemViewType must stay below that total.
	 */
	public int sectionViewTypeCount() {
		return 1;
	}

	public int itemViewTypeCount() {
		return 1;
	}

	/**
	 * Get and cache the number of items in the specified section.
	 * 
	 * @param section
	 *            The section.
	 * @return The number of items in the section.
	 */
	private int getSectionItemCount(int section) {
		Integer count = sectionSizeCache.get(section);
		if (count != null) {
			return count.intValue();
		}

		int c = getCountForSection(section);
		sectionSizeCache.put(section, c);
		return c;
	}

	private int getSectionCount() {
		if (cachedSectionCount >= 0) {
			return cachedSectionCount;
		}

		cachedSectionCount = computeSectionCount();
		return cachedSectionCount;
	}

	@Override
	public final int getCount() {
		if (cachedCount >= 0) {
			return cachedCount;
		}

		int count = 0;
		// Only a pinned section adds a row for its header.
		for (int i = 0; i < getSectionCount(); i++) {
			count += getSectionItemCount(i);
			if (isSectionPinned(i)) {
				++count;
			}
		}
		cachedCount = count;
		return cachedCount;
	}

	@Override
	public final Object getItem(int position) {
		int section = getSectionForPosition(position);
		int posInSection = getPositionInSection(position);
		return getItemInSection(section, posInSection);
	}

	@Override
	public final long getItemId(int position) {
		int section = getSectionForPosition(position);
		int posInSection = getPositionInSection(position);
		return getItemIdInSection(section, posInSection);
	}

	@Override
	public int getHeaderViewType(int section) {
		return headerViewType;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (isSectionHeaderPosition(position)) {
			return getSectionHeaderView(getSectionForPosition(position),
					convertView, parent);
		} else {
			return getSectionItemView(getSectionForPosition(position),
					getPositionInSection(position), convertView, parent);
		}

	}

	public int sectionItemViewType(int section, int position){
		return itemViewType;
	}


	@Override
	public final int getItemViewType(int position) {
		if (isSectionHeaderPosition(position)) {
			// Header types are shifted past the item type range. With the defaults, header
			// types start at 1 and items use 0, which fits a type count of 2.
			return itemViewTypeCount() + getHeaderViewType(getSectionForPosition(position));
		} else {
			return sectionItemViewType(getSectionForPosition(position), getPositionInSection(position));
		}
	}

	@Override
	public final int getViewTypeCount() {
		return sectionViewTypeCount() + itemViewTypeCount();
	}

	/**
	 * Given the requested position, determine which section this position
	 * appears in.
	 * 
	 * @param position
	 *            The requested position within the list.
	 * @return The section relating to this requested position.
	 */
	@Override
	public final int getSectionForPosition(int position) {
		Integer sec = sectionForPositionCache.get(position);
		if (sec != null) {
			return sec.intValue();
		}

		// Walks the half-open ranges [cursor, size) one section at a time. A position past the
		// last row falls through to section 0.
		int section = 0;
		int cursor = 0;

		while (section < getSectionCount()) {
			int size = getSectionItemCount(section) + cursor;
			if (isSectionPinned(section)) {
				size++;
			}
			if (position >= cursor && position < size) {
				sectionForPositionCache.put(position, section);
				return section;
			}


			++section;
			cursor = size;
		}
		return 0;
	}

	/**
	 * Translate requested position to the position within the relevant section.
	 * 
	 * @param position
	 *            The requested position within the list.
	 * @return The position relating to this section.
	 */
	public int getPositionInSection(int position) {
		Integer pos = positionCache.get(position);
		if (pos != null) {
			return pos.intValue();
		}

		int section = 0;
		int cursor = 0;

		while (section < getSectionCount()) {
			int size = getSectionItemCount(section) + cursor;
			if (isSectionPinned(section)) {
				size++;
			}
			if (position >= cursor && position < size) {
				// In a pinned section the header row is subtracted, so the header maps to -1 and
				// the first item to 0. In the example above, position 4 gives 4 - 3 - 1 = 0.
				int returnPosition = position - cursor;
				if (isSectionPinned(section)) {
					--returnPosition;
				}
				positionCache.put(position, returnPosition);
				return returnPosition;
			}

			++section;
			cursor = size;
		}

		return 0;
	}

	/*
	 * Is the specified position a header ?
	 */
	@Override
	public final boolean isSectionHeaderPosition(int position) {
		int pos = 0;
		for (int section = 0; section < getSectionCount(); ++section){
			// A position at the start of an unpinned section is that section's first item, not a
			// header.
			if (position == pos) {
				if (isSectionPinned(section)) {
					return true;
				}else {
					return false;
				}
			}

			if (position < pos) {
				return false;
			}
			// a pinned section also takes one row for its header
			if (isSectionPinned(section)) {
				pos += getSectionItemCount(section) + 1;
			}else {
				pos += getSectionItemCount(section);
			}
		}

		return false;
	}
}
