// Stand-in for CommonsWare's cwac-merge MergeAdapter: one ListAdapter over single views and whole
// adapters, in the order they were added. Changes in an added adapter are passed on to the list.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {

	// One piece is either a single view (with its enabled flag) or an adapter.
	private static class Piece {
		View view;
		boolean enabled;
		ListAdapter adapter;

		int count() {
			return adapter != null ? adapter.getCount() : 1;
		}
	}

	private final ArrayList<Piece> _pieces = new ArrayList<Piece>();

	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		Piece piece = new Piece();
		piece.view = view;
		piece.enabled = enabled;
		_pieces.add(piece);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		Piece piece = new Piece();
		piece.adapter = adapter;
		_pieces.add(piece);
		adapter.registerDataSetObserver(_observer);
		notifyDataSetChanged();
	}

	// Returns {index of the piece holding position, position inside that piece}.
	private int[] locate(int position) {
		for (int i = 0; i < _pieces.size(); i++) {
			int count = _pieces.get(i).count();
			if (position < count) {
				return new int[] { i, position };
			}
			position -= count;
		}
		throw new IndexOutOfBoundsException("No item at " + position);
	}

	public int getCount() {
		int total = 0;
		for (Piece piece : _pieces) {
			total += piece.count();
		}
		return total;
	}

	public Object getItem(int position) {
		int[] spot = locate(position);
		Piece piece = _pieces.get(spot[0]);
		return piece.adapter != null ? piece.adapter.getItem(spot[1]) : piece.view;
	}

	public long getItemId(int position) {
		int[] spot = locate(position);
		Piece piece = _pieces.get(spot[0]);
		return piece.adapter != null ? piece.adapter.getItemId(spot[1]) : position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] spot = locate(position);
		Piece piece = _pieces.get(spot[0]);
		return piece.adapter != null ? piece.adapter.getView(spot[1], convertView, parent) : piece.view;
	}

	/** The adapters' view types side by side; single views are never recycled. */
	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (Piece piece : _pieces) {
			if (piece.adapter != null) {
				total += piece.adapter.getViewTypeCount();
			}
		}
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (Piece piece : _pieces) {
			int count = piece.count();
			if (position < count) {
				if (piece.adapter == null) {
					return IGNORE_ITEM_VIEW_TYPE;
				}
				int type = piece.adapter.getItemViewType(position);
				return type < 0 ? type : offset + type;
			}
			position -= count;
			if (piece.adapter != null) {
				offset += piece.adapter.getViewTypeCount();
			}
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (Piece piece : _pieces) {
			if (piece.adapter != null ? !piece.adapter.areAllItemsEnabled() : !piece.enabled) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] spot = locate(position);
		Piece piece = _pieces.get(spot[0]);
		return piece.adapter != null ? piece.adapter.isEnabled(spot[1]) : piece.enabled;
	}
}
