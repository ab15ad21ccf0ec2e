/*
 * Puts a params value into an editable field. The value comes from the intent's params string
 * extra or, when that is empty, from the params query parameter of the intent's data Uri. initView
 * must run before initData because initData writes into etParam.
 */
package com.cmcc.example.fuseapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;

public class Type7Activity extends AppCompatActivity {
    private EditText etParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_type7);
        initView();
        initData();
    }

    private void initData() {
        final Intent intent = getIntent();
        if (intent != null) {
            String params = intent.getStringExtra("params");
            if (!TextUtils.isEmpty(params)) {
                etParam.setText(params);
            } else {
                // A data Uri ending in ?params=abc puts abc in the field. With neither source
                // present, the field keeps its layout text.
                Uri uri = intent.getData();
                if (uri != null) {
                    params = uri.getQueryParameter("params");
                    if (!TextUtils.isEmpty(params)) {
                        etParam.setText(params);
                    }
                }
            }
        }
    }

    private void initView() {
        etParam = (EditText) findViewById(R.id.et_param);
    }
}
