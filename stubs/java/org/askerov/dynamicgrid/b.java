package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the dynamicgrid library's BaseDynamicGridAdapter (org.askerov.dynamicgrid, a
 * drag-to-reorder GridView, not served on any registry), under the short names the app calls.
 * Holds the items with a stable id each, so a moved item keeps its id. Only the called members.
 */
public abstract class b extends BaseAdapter {

	private final Context context;
	private final ArrayList<Object> items = new ArrayList<Object>();
	private final HashMap<Object, Integer> idMap = new HashMap<Object, Integer>();
	private int nextId = 0;

	protected b(Context context) {
		this.context = context;
	}

	/** getContext */
	public Context d() {
		return context;
	}

	/** getItems: the items in their current order. */
	public List<Object> c() {
		return items;
	}

	/** set: replaces all items. */
	public void b(List<?> newItems) {
		items.clear();
		idMap.clear();
		for (Object item : newItems) {
			items.add(item);
			idMap.put(item, Integer.valueOf(nextId++));
		}
		notifyDataSetChanged();
	}

	/** remove */
	public void b(Object item) {
		items.remove(item);
		idMap.remove(item);
		notifyDataSetChanged();
	}

	/** reorderItems: moves the item at from to to, the others shift. */
	public void a(int from, int to) {
		if (from < 0 || from >= items.size() || to < 0 || to >= items.size()) {
			return;
		}
		items.add(to, items.remove(from));
		notifyDataSetChanged();
	}

	/** canReorder: position is the grid's position (header cells included). */
	public boolean a(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position < 0 || position >= items.size()) {
			return -1;
		}
		Integer id = idMap.get(items.get(position));
		return id == null ? -1 : id.intValue();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
