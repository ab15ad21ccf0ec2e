/*
 * Shows one result, chosen by the integer extra Utils.INTENT_TYPE. Token, SMS and notification
 * types fill a title and a text view inside llContent, while the state-code and help types load a
 * bundled HTML page into the WebView with JavaScript enabled. The token and SMS views keep their
 * text in content so the copy button can place it on the clipboard. A missing type reads as -1,
 * matches no case and leaves the layout as inflated.
 */
package com.cmcc.example.fuseapp;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResultActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private CoordinatorLayout container;
    private LinearLayout llContent;
    private Button btnCopy;
    private TextView tvContent;
    private TextView tvTitle;
    private Context mContext;
    private WebView webView;
    /**
     * Text copied by the copy button. It is set only by showSMSData, showSsoToken and showAoeToken
     * when their text is non-empty, the same case in which those methods show the button.
     */
    private String content;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_result);
        // Application context, used for the cached-token lookup and the clipboard service.
        mContext = getApplicationContext();
        initView();
        initToolBar();
        // procIntent runs last because it sets visibility and text on the views that initView
        // looks up.
        procIntent();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        container = (CoordinatorLayout) findViewById(R.id.container);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        btnCopy = (Button) findViewById(R.id.btn_copyToken);
        btnCopy.setOnClickListener(this);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.wv);
    }

    private void initToolBar() {
        toolbar.setTitle(R.string.app_name);
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setSubtitle("Appid:" + Utils.getAppid(this));
        setSupportActionBar(toolbar);
    }

    private void procIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(Utils.INTENT_TYPE, -1);
        switch (type) {
            case Utils.TYPE_AOE_TOKEN:
                llContent.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                String aoeResult = intent.getStringExtra(Utils.INTENT_RESULT);
                // An empty or missing result falls back to the token AoiClientCallback.onInit
                // caches under Utils.SP_TOKEN, so this screen can open without being passed a
                // token.
                if (TextUtils.isEmpty(aoeResult)) {
                    aoeResult = Utils.getString(mContext, Utils.SP_TOKEN);
                }
                showAoeToken(aoeResult);
                break;
            case Utils.TYPE_SSO_TOKEN:
                llContent.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                String ssoResult = intent.getStringExtra(Utils.INTENT_RESULT);
                showSsoToken(ssoResult);
                break;
            // The state and help cases do not change visibility, so the WebView shows only if the
            // layout makes it visible by default.
            case Utils.TYPE_AOE_STATE:
                showAoeState();
                break;
            case Utils.TYPE_SSO_STATE:
                showSsoState();
                break;
            case Utils.TYPE_HELP:
                showHelp();
                break;
            case Utils.TYPE_CUSTOM_NOTY:
                llContent.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                String notifyResult = intent.getStringExtra(Utils.INTENT_RESULT);
                showNotify(notifyResult);
                break;
            case Utils.TYPE_SMS_DATA:
                llContent.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                String data = intent.getStringExtra(Utils.INTENT_RESULT);
                showSMSData(data);
                break;
        }
    }


    public void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(container, msg, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_copyToken:
                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(content);
                showSnackbar("复制成功");
                break;
        }
    }

    /**
     * Empty data hides the text and the copy button and sets the title to NULL. Otherwise the text
     * is shown and kept in content for copying.
     */
    private void showSMSData(String data){
        if (TextUtils.isEmpty(data)) {
            btnCopy.setVisibility(View.GONE);
            tvContent.setVisibility(View.GONE);
            tvTitle.setText("NULL");
        } else {
            btnCopy.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.VISIBLE);
            tvTitle.setText("唤醒短信：");
            tvContent.setText(data);
            content = data;
        }
    }

    /**
     * Follows the same empty and non-empty rule as showSMSData, with its own title.
     */
    private void showSsoToken(String ssoResult) {
        if (TextUtils.isEmpty(ssoResult)) {
            btnCopy.setVisibility(View.GONE);
            tvContent.setVisibility(View.GONE);
            tvTitle.setText("NULL");
        } else {
            btnCopy.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.VISIBLE);
            tvTitle.setText("统一认证Token为：");
            tvContent.setText(ssoResult);
            content = ssoResult;
        }
    }

    /**
     * Follows the same empty and non-empty rule as showSMSData, and receives either the intent
     * result or the cached token.
     */
    private void showAoeToken(String token) {
        if (TextUtils.isEmpty(token)) {
            btnCopy.setVisibility(View.GONE);
            tvContent.setVisibility(View.GONE);
            tvTitle.setText("NULL");
        } else {
            btnCopy.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.VISIBLE);
            tvTitle.setText("您的应用Token为：");
            tvContent.setText(token);
            content = token;
        }
    }

    /**
     * Shows a fixed title and body and hides the copy button, so content is left unchanged.
     */
    private void showNotify(String content){
        btnCopy.setVisibility(View.GONE);
        tvContent.setVisibility(View.VISIBLE);
        tvTitle.setText("收到自定义消息：");
        tvContent.setText("此页面是由自定义消息启动的");
    }

    private void showAoeState(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/html/aoestatecode.html");
    }

    private void showSsoState(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/html/umcstatecode.html");
    }

    private void showHelp(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/html/help.html");
    }
}
