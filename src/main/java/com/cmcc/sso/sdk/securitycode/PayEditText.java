/*
 * A four-cell input that shows "*" in each filled cell and keeps the real digits in inputBuffer.
 * appendDigit chooses the next cell from the buffer length, and on the fourth digit it passes the
 * whole string to the registered listener. deleteDigit and clearInput blank cells and trim the
 * buffer in step. As long as changes go through these three methods, the number of starred cells
 * equals the buffer length.
 */
package com.cmcc.sso.sdk.securitycode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcc.sso.sdk.R;

public class PayEditText extends LinearLayout {
	private Context context;
	private TextView dot1;
	private TextView dot2;
	private TextView dot3;
	private TextView dot4;
	private StringBuilder inputBuffer;
	private OnInputFinishedListener listener;

	public PayEditText(Context context) {
		this(context, null);
	}

	public PayEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PayEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {
		// Inflated without a parent and then added at 171 with MATCH_PARENT params, so it fills
		// this layout.
		View contentView= View.inflate(context, R.layout.sso_layout_secur_code_edit,null);
		dot1 = (TextView) contentView.findViewById(R.id.sso_tv_pay1);
		dot2 = (TextView) contentView.findViewById(R.id.sso_tv_pay2);
		dot3 = (TextView) contentView.findViewById(R.id.sso_tv_pay3);
		dot4 = (TextView) contentView.findViewById(R.id.sso_tv_pay4);
		inputBuffer = new StringBuilder();
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	}

	/**
	 * Marks cell one and appends txt with no check; the four-digit limit and the listener call
	 * live only in appendDigit.
	 */
	public void setTextFirst(String txt) {
		dot1.setText("*");
		inputBuffer.append(txt);
	}

	public void setTextSecond(String txt) {
		dot2.setText("*");
		inputBuffer.append(txt);
	}

	public void setTextThird(String txt) {
		dot3.setText("*");
		inputBuffer.append(txt);
	}

	public void setTextFourth(String txt) {
		dot4.setText("*");
		inputBuffer.append(txt);
	}

	public void appendDigit(String key) {

		// Once four digits are held, further keys are ignored until a delete or clear.
		if (inputBuffer == null || inputBuffer.length() >= 4) {
			return;
		}

		if (inputBuffer.length() == 0) {
			setTextFirst(key);
		} else if ((inputBuffer.length()) == 1) {
			setTextSecond(key);

		} else if ((inputBuffer.length()) == 2) {
			setTextThird(key);
		} else if ((inputBuffer.length()) == 3) {
			// After this append the buffer holds four characters, so keys 1, 2, 3, 4 hand "1234"
			// to the listener. Deleting one digit and entering another fires the listener again.
			setTextFourth(key);
			if(listener!=null){
				listener.onInputFinished(inputBuffer.toString());
			}
		}
	}

	public void deleteDigit() {
		if (inputBuffer == null || inputBuffer.length() <= 0) {
			return;
		}

		// Blanks the cell that matches the current length, then drops the last character; for
		// example, at length 3 dot3 is cleared and the length becomes 2.
		if (inputBuffer.length() == 1) {
			dot1.setText("");
		} else if ((inputBuffer.length()) == 2) {
			dot2.setText("");
		} else if ((inputBuffer.length()) == 3) {
			dot3.setText("");
		} else if ((inputBuffer.length()) == 4) {
			dot4.setText("");
		}

		inputBuffer.deleteCharAt(inputBuffer.length() - 1);
	}

	public void clearInput(){
		if (inputBuffer == null || inputBuffer.length() <= 0) {
			return;
		}

		dot1.setText("");
		dot2.setText("");
		dot3.setText("");
		dot4.setText("");

		// Reached only when the buffer is non-empty; an empty buffer returns early and leaves the
		// cells untouched.
		inputBuffer.delete(0 ,inputBuffer.length());
	}

	public String getText() {
		return inputBuffer == null?null:inputBuffer.toString();
	}


	public void setOnInputFinishedListener(OnInputFinishedListener listener){
		this.listener = listener;
	}

	public interface OnInputFinishedListener {
		void onInputFinished(String str);
	}
}
