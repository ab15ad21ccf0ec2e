package com.cmcc.aoe.tp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * A phone vendor's push: registers with it, and handles a tap on one of its notifications.
 */
public interface TPCallback {

	void tpInit(Context context);

	void tpHandle(Activity activity, Bundle extras);
}
