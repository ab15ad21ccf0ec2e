/*
 * Feeds VirtualKeyboard.KEYS into a grid with one cell per key, and picks one of three cell kinds
 * by position. Position 11 gets the delete layout, position 9 gets an empty LinearLayout, and
 * every other position gets a digit key labelled from KEYS. Digit views carry a KeyViewHolder in
 * their tag, and getView reads that tag back to set the label.
 */
package com.cmcc.sso.sdk.securitycode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.cmcc.sso.sdk.R;

class KeyboardAdapter extends BaseAdapter {
	final VirtualKeyboard keyboard;

	KeyboardAdapter(VirtualKeyboard keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public int getCount() {
		return VirtualKeyboard.KEYS.length;
	}

	@Override
	public Object getItem(int position) {
		return VirtualKeyboard.KEYS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Has to match the three values getItemViewType returns, because the grid recycles a view
		// only into a cell of the same type.
		return 3;
	}

	// 0: digit key, 1: delete key, 2: empty cell
	@Override
	public int getItemViewType(int position) {
		// getItemId returns the position, so these tests compare the position itself.
		if (getItemId(position) == 11) {
			return 1;
		} else if (getItemId(position) == 9) {
			return 2;
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			if (getItemViewType(position) == 0) {
				convertView = LayoutInflater.from(keyboard.context).inflate(R.layout.sso_item_grid_keyboard_key, parent, false);
				// the holder stores itself as the view's tag
				new VirtualKeyboard.KeyViewHolder(convertView);
			} else if (getItemViewType(position) == 1) {
				convertView = LayoutInflater.from(keyboard.context).inflate(R.layout.sso_item_grid_keyboard_delete, parent, false);
			} else if (getItemViewType(position) == 2) {
				convertView = new LinearLayout(keyboard.context);
			}
		}

		// Also runs for recycled views, so a reused digit cell is relabelled for its new position;
		// it relies on the tag set when the view was first inflated as type 0.
		if (getItemViewType(position) == 0) {
			((VirtualKeyboard.KeyViewHolder) convertView.getTag()).keyView.setText(VirtualKeyboard.KEYS[position]);
		}
		return convertView;
	}
}
