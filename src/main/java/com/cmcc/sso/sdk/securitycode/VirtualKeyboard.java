/*
 * A GridView of three columns filled from KEYS through KeyboardAdapter; setOnClickKeyboardListener
 * hands item clicks on, so a click's position indexes KEYS.
 */
package com.cmcc.sso.sdk.securitycode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The number keyboard: a three-column grid of KEYS, with an empty cell at 9 and delete at 11.
 */
public class VirtualKeyboard extends GridView {

	/**
	 * Position 10 holds "0" so it sits under "8"; KeyboardClickListener never reads the entries at
	 * 9 and 11.
	 */
	static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", ""};

	final Context context;

	public VirtualKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setNumColumns(3);
		setAdapter(new KeyboardAdapter(this));
	}

	public void setOnClickKeyboardListener(AdapterView.OnItemClickListener listener) {
		setOnItemClickListener(listener);
	}

	/**
	 * Keeps a key's TextView and stores itself as that view's tag.
	 */
	static class KeyViewHolder {
		final TextView keyView;

		KeyViewHolder(View view) {
			keyView = (TextView) view;
			view.setTag(this);
		}
	}
}
