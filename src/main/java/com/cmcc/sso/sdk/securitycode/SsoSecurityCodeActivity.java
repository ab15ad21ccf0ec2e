/*
 * A screen that sets or verifies a four-digit security code for a user named in the Intent.
 * onCreate reads the extras, builds the views, then wires the keyboard, close icon, code input and
 * forgot-password link. Four digits trigger SecurityCodeSubmitter, whose result reaches
 * SecurityCodeResultListener, which posts to ResultHandler. The handler dismisses loading, then
 * either shows a success toast and finishes with a result, or shows an error or warning toast and
 * clears the input. The static tokenCallback carries results back to the caller.
 */
package com.cmcc.sso.sdk.securitycode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcc.sso.sdk.R;
import com.cmcc.sso.sdk.auth.AuthnHelper;
import com.cmcc.sso.sdk.auth.TokenListener;
import com.cmcc.sso.sdk.util.SsoSdkConstants;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoSecurityCodeActivity extends Activity {
	Context context;

	/**
	 * Static, so it is shared by every instance; onDestroy nulls it, so any result that arrives
	 * afterwards is not delivered.
	 */
	public static TokenListener tokenCallback;

	// intent datas;
	String appId;
	String appKey;
	String userName;
	String descUrl ;
	private String carryInfo;
	boolean setMode;
	private Dialog loadingDialog;
	ToastHelper toastHelper;
	/**
	 * Holds the activity only weakly; see ResultHandler.
	 */
	ResultHandler handler = new ResultHandler(this);


	TokenListener tokenListener;

	// widgets;
	PayEditText codeInput;
	private VirtualKeyboard keyboard;
	private ImageView closeIcon;
	private TextView forgetPwdView;
	private TextView userView;
	private TextView titleView;
	private TextView tipsView;
	AuthnHelper authnHelper;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initViews reads userName and setMode from initData, and bindListeners
		// needs the views that initViews finds.
		initData();
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		tokenCallback = null;
		super.onDestroy();
	}

	private void initData(){
		context = this;
		authnHelper = new AuthnHelper(context);
		appId = getIntent().getStringExtra("appid");
		appKey = getIntent().getStringExtra("appkey");
		userName = getIntent().getStringExtra("username");
		descUrl = getIntent().getStringExtra("descurl");
		carryInfo = getIntent().getStringExtra("CARRYINFO");
		// Without the extra the screen runs in verify mode.
		setMode = getIntent().getBooleanExtra("MODE_SET",false);
		tokenListener = new SecurityCodeResultListener(this);
	}

	private void initViews(){
		setContentView(R.layout.sso_layout_sec_code_manager);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		codeInput=(PayEditText)findViewById(R.id.sso_edt_seccode_input);
		keyboard=(VirtualKeyboard)findViewById(R.id.sso_nums_keyboard);
		closeIcon=(ImageView)findViewById(R.id.sso_iv_seccode_close_icon);
		forgetPwdView=(TextView)findViewById(R.id.sso_tv_forget_pwd);
		userView = (TextView)findViewById(R.id.sso_tv_safecode_login_user);
		tipsView = (TextView) findViewById(R.id.sso_tv_set_securitycode_tips);
		titleView = (TextView)findViewById(R.id.sso_tv_secur_code_title);
		if(!TextUtils.isEmpty(userName)) {
			// Masks four middle digits; for "13812345678", substring(3, 7) is "1234", so the
			// result is "138****5678". Names shorter than 8 characters, or names containing "@",
			// are shown as they are.
			if (userName.length() >= 8 && !userName.contains("@")) {
				String userNameShow = userName.replace(userName.substring(userName.length() - 8, userName.length() - 4), "****");
				userView.setText(userNameShow);
			}else{
				userView.setText(userName);
			}
		}
		if(setMode) {
			tipsView.setVisibility(View.VISIBLE);
			forgetPwdView.setVisibility(View.GONE);
			titleView.setText(R.string.sso_string_set_seccode_title);
		}else{
			tipsView.setVisibility(View.GONE);
			forgetPwdView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.sso_string_input_seccode_title);
		}

	}

	private void bindListeners() {
		keyboard.setOnClickKeyboardListener(new KeyboardClickListener(this));
		closeIcon.setOnClickListener(new CloseIconClickListener(this));
		codeInput.setOnInputFinishedListener(new SecurityCodeSubmitter(this));
		forgetPwdView.setOnClickListener(new ForgetPasswordClickListener(this));
	}

	/**
	 * Gives the vertical distance from the top of the visible frame to the tips view in set mode,
	 * or to the forgot link in verify mode; this is used as the toast's Y offset.
	 */
	final int getKeyboardOffset() {
		Rect rect = new Rect();
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int[] pos = new int[2];
		if(setMode) {
			tipsView.getLocationInWindow(pos);
		}else{
			forgetPwdView.getLocationInWindow(pos);
		}

		// For example, a view at window y 900 with a visible-frame top of 60 gives 840.
		return pos[1] - rect.top;
	}

	/**
	 * The dialog is created lazily and reused while it exists; dismissLoading nulls it, so the
	 * next call builds a new one. Back can cancel it, but an outside touch cannot.
	 */
	final void showLoading(Context context) {
		if(loadingDialog == null) {
			loadingDialog = new Dialog(context, R.style.sso_style_dialog);
			ProgressBar bar = new ProgressBar(this.context);
			loadingDialog.setContentView(bar);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(true);
		}
		if (loadingDialog!=null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}

	}

	private void dismissLoading() {
		if (loadingDialog!= null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

	}
	/**
	 * On success, returns the caller's CARRYINFO parsed as JSON; without it, or without a
	 * callback, it falls back to result code 102299. A JSONException is caught, so the activity
	 * finishes in every case.
	 */
	private void finishWithResult(){
		try {
			if (carryInfo != null && SsoSecurityCodeActivity.tokenCallback!= null) {
				JSONObject tokenObj = new JSONObject(carryInfo);
				SsoSecurityCodeActivity.tokenCallback.onGetTokenComplete(tokenObj);
			} else {
				JSONObject errObj = new JSONObject();
				errObj.put(SsoSdkConstants.VALUES_KEY_RESULT_CODE, 102299);
				if (SsoSecurityCodeActivity.tokenCallback != null) {
					SsoSecurityCodeActivity.tokenCallback.onGetTokenComplete(errObj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finish();
	}
	/**
	 * Static with a WeakReference so queued messages do not keep the activity alive; messages that
	 * arrive once it is finishing or collected are dropped.
	 */
	static class ResultHandler extends Handler{
		private WeakReference<SsoSecurityCodeActivity> activityRef;
		public ResultHandler(SsoSecurityCodeActivity activity){
			activityRef = new WeakReference<SsoSecurityCodeActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {

			final SsoSecurityCodeActivity activity = activityRef.get();
			if(activity!=null && !activity.isFinishing()){
				activity.dismissLoading();
				final String hint = msg.obj != null ? msg.obj.toString(): "";
				switch (msg.what) {
					case 0:
						// toastHelper is set by SecurityCodeSubmitter before the request whose
						// result posts this message.
						activity.toastHelper.makeOkToast(activity, hint).show();
						activity.finishWithResult();
						break;
					case 1:
						activity.toastHelper.makeErrorToast(activity, hint).show();
						activity.codeInput.clearInput();
						break;
					case 2:
						activity.toastHelper.makeWarnToast(activity, hint).show();
						activity.codeInput.clearInput();
						break;
				}
			}
		}
	}



}
