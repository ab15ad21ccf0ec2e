/*
 * Drives the main screen. On start it obtains storage and phone-state permissions where runtime
 * permissions apply, and then builds and starts the AoeClient. Each button and menu item triggers
 * one SDK call or opens the result screen through Utils.showResult with a TYPE_ constant. Data
 * moves between classes through shared storage in Utils: the SSO login result is cached under
 * Utils.UMC_RESULT, and the wake-up SMS list that SMSReceiver stores under Utils.SP_BINARY_SMS is
 * read back here. Log export zips a folder on external storage and hands it to a mail chooser
 * through a content or file Uri.
 */
package com.cmcc.example.fuseapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.sdk.AoeClient;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.util.Log;
import com.cmcc.sso.sdk.auth.AuthnHelper;
import com.cmcc.sso.sdk.auth.TokenListener;
import com.cmcc.sso.sdk.util.SsoSdkConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Links the request in requestStoragePermission to the check in onRequestPermissionsResult; both
     * must use the same value.
     */
    private final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1000;
    private Toolbar toolbar;
    private CoordinatorLayout container;
    /**
     * Application context, assigned in onCreate before anything that uses it runs.
     */
    private Context mContext;
	/**
	 * Passed together with SSO_APPKEY to AuthnHelper.getAccessToken in umcLogin.
	 */
	private final String SSO_APPID="YOUR_SSO_APPID";
	private final String SSO_APPKEY="YOUR_SSO_APPKEY";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        // This must be set before requestStoragePermission and startAOE below, because they pass
        // it to ContextCompat and to the AoeClient builder.
        mContext = getApplicationContext();
        initView();
        // initToolBar runs after initView because it uses the toolbar that initView looks up.
        initToolBar();
        // Runtime permissions exist from API 23 (M); on older devices they are granted at install,
        // so AOE starts at once. On M and later, startAOE runs only once the permissions are
        // granted, either directly in requestStoragePermission or later in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {				
		    requestStoragePermission();	
		} else {
		    startAOE();	
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        //取出intent，并拿出参数
        Intent intent = getIntent();
        if(intent ==null){
            return;
        }
        // An intent without key_intent_str, such as a normal launcher start, shows nothing.
        String paramsInfo = intent.getStringExtra("key_intent_str");
        if(TextUtils.isEmpty(paramsInfo)){
            return;
        }
        Toast.makeText(getApplicationContext(),"参数：" + paramsInfo,Toast.LENGTH_LONG).show();
        // Clearing the intent makes later onStart calls return at the null check, so the toast
        // appears only once per delivered intent.
        setIntent(null);
    }

    private void initToolBar(){
        toolbar.setTitle(R.string.app_name);
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setSubtitle("Appid:"+Utils.getAppid(this));
        setSupportActionBar(toolbar);
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        container = (CoordinatorLayout) findViewById(R.id.container);
        Button btnStart = (Button) findViewById(R.id.btn_startAOE);
        Button btnQueryToken = (Button) findViewById(R.id.btn_queryToken);
        Button btnUmcLogin = (Button) findViewById(R.id.btn_umcLogin);
        Button btnQueryState = (Button) findViewById(R.id.btn_queryState);
        Button btnSendHeartBeat = (Button) findViewById(R.id.btn_sendHeartBeat);
        Button btnQuerySMS = (Button) findViewById(R.id.btn_querySMS);


        // Every button routes to onClick, which switches on the view id.
        btnStart.setOnClickListener(this);
        btnUmcLogin.setOnClickListener(this);
        btnQueryToken.setOnClickListener(this);
        btnQueryState.setOnClickListener(this);
        btnSendHeartBeat.setOnClickListener(this);
        btnQuerySMS.setOnClickListener(this);
    }


    public void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(container, msg, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.check_aoe_evn:
                boolean isTest = AoiSDK.isTest();
                if (isTest) {
                    showSnackbar("测试环境");
                } else {
                    showSnackbar("正式环境");
                }
                break;
            case R.id.aoe_post_data:
                postData();
                break;
            case R.id.export_aoe_log:
                sendEmail();
                break;
            case R.id.help:
                Utils.showResult(mContext,Utils.TYPE_HELP,null);
                break;
            case R.id.sso_state_code:
                Utils.showResult(mContext,Utils.TYPE_SSO_STATE,null);
                break;
        }
        // Returns true for every item, including ids that no case matches, so selection never
        // falls through to the superclass handler.
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_queryToken:
                queryToken();
                break;
            case R.id.btn_startAOE:
                startAOE();
                break;
            case R.id.btn_umcLogin:
                umcLogin();
                break;
            case R.id.btn_queryState:
                AoiSDK.QueryState(mContext);
                break;
            case R.id.btn_sendHeartBeat:
                AoiSDK.syncMessage(mContext);
                // The snackbar appears as soon as syncMessage returns and does not report the
                // outcome.
                showSnackbar("发送心跳");
                break;
            case R.id.btn_querySMS:
                querySMS();
                break;
        }
    }

    /**
     * Reads the list that SMSReceiver.saveSMS writes: records separated by ###, each in the form
     * time|text. The pipe is escaped because split takes a regex. For "T1|A###T2|B" two blocks are
     * built, T1 with A and then T2 with B, newest first. When nothing is stored, an empty string
     * is passed to showResult.
     */
    private void querySMS() {
        StringBuffer sb = new StringBuffer();
        String smsData =  Utils.getString(mContext,Utils.SP_BINARY_SMS);
        if(!TextUtils.isEmpty(smsData)){
            String[] smsArr = smsData.split("###");
            for(int i=0;i<smsArr.length;i++){
                String[] sms = smsArr[i].split("\\|");
                sb.append("时间："+sms[0]+"\r\n"+"短信："+sms[1]+"\r\n\r\n");
            }
        }
        Utils.showResult(mContext,Utils.TYPE_SMS_DATA,sb.toString());
    }


    private void sendEmail() {
        // Zips the .AOE folder on external storage into AOE.zip in the same directory. If zipping
        // throws, the stack trace is printed and the mail is still prepared for zipPath.
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        String aoePath = sdPath + File.separator + ".AOE";
        String zipPath = sdPath + File.separator + "AOE.zip";

        try {
            Utils.zipFolder(aoePath, zipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent email = new Intent(Intent.ACTION_SEND);
        File file = new File(zipPath);
        long size = file.length();
        Log.i("mlog",size+"");
        // 设置文件信息
         email.setType("application/octet-stream");
        String title = "AOE日志";
        // The subject is the fixed title followed by the current time formatted as yyyy-MM-dd
        // HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String t1 = sdf.format(new Date());
        String title1 =title + " - " + t1;
        String content = "内容";
        email.putExtra(Intent.EXTRA_SUBJECT, title1);
        email.putExtra(Intent.EXTRA_TEXT, content);
        Uri uri=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, "com.cmcc.example.fuseapp.fileProvider", file);
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            uri = Uri.fromFile(file);
        }

        if(null==uri){
            return;
        }
        email.putExtra(Intent.EXTRA_STREAM, uri);
        // 设置弹出框标题
        startActivity(Intent.createChooser(email, "请选择邮件发送软件"));

    }

    /**
     * Can run more than once, from onCreate, from the permission result or from the start button,
     * and each call builds and initialises a new client. The builder turns on debug and TP push,
     * with an empty channel id and foreground id 0.
     */
    public void startAOE() {
        AoeClient.Builder builder = new AoeClient.Builder(mContext)
                .setDebug(true)
                       
                .setInitTPPush(true)				
				.setChannelId("")
				.setForegroundId(0);

        AoeClient aoeClient = builder.build();
        aoeClient.init();
        showSnackbar("启动AOE");
    }

    /**
     * Passes no result, so the result screen's TYPE_AOE_TOKEN branch can fall back to the token
     * cached under Utils.SP_TOKEN.
     */
    private void queryToken() {
        Utils.showResult(MainActivity.this, Utils.TYPE_AOE_TOKEN, null);
    }

    private void cleanAOE() {
        AoiPushSetting.delete(this);
        AoiPushSetting.delAOIGwInfo(this);
        showSnackbar("clean AOE");
    }

    /**
     * Posts the bytes of a fixed string, encoded with the platform default charset, through the
     * AoiSDK singleton.
     */
    private void postData() {
        String data = "hello world";
        AoiSDK.getInstance().postData(data.getBytes());
    }



    /**
     * Any exception thrown while creating the helper or starting the request is printed, and no
     * login takes place.
     */
    private void umcLogin() {
        try{
            AuthnHelper authnHelper = new AuthnHelper(mContext);
			authnHelper.enableLog(true);
			// The listener fires when getAccessToken finishes. The raw JSON is cached under
			// Utils.UMC_RESULT, replacing any earlier value, and then shown as Utils.TYPE_SSO_TOKEN.
			authnHelper.getAccessToken(SSO_APPID,SSO_APPKEY,null,SsoSdkConstants.LOGIN_TYPE_DEFAULT,new TokenListener() {
				@Override
				public void onGetTokenComplete(JSONObject jsonObject) {
					// The null case is kept, so both parseResponseFromGetToken and the cache
					// receive the raw outcome.
					String result = jsonObject == null ? null : jsonObject.toString();
					parseResponseFromGetToken(jsonObject);
					Utils.removeString(mContext,Utils.UMC_RESULT);
					Utils.putString(mContext,Utils.UMC_RESULT,result);
					Utils.showResult(mContext,Utils.TYPE_SSO_TOKEN,result);
					Log.d("mlog","getAccessToken complete");
				}
			});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only logs and returns nothing. With result code 102000 it reports whether a non-empty token
     * is present, or failing that a password field, without logging either value. A missing result
     * code reads as -1 and is ignored.
     */
    private void parseResponseFromGetToken(JSONObject jsonObject) {
        if (jsonObject == null) {
            // GetToken失败无返回值
            return;
        }
        int resultCode = jsonObject.optInt(SsoSdkConstants.VALUES_KEY_RESULT_CODE, -1);
        if (resultCode == 102000) {
            String token = jsonObject.optString("token", null);
            if (!TextUtils.isEmpty(token)) {
                Log.d("mlog","token received");
                return;
            }
            String password = jsonObject.optString("password", null);
            if (!TextUtils.isEmpty(password)) {
                Log.d("mlog","password received");
                return;
            }
        }
    }


    /**
     * Requests four permissions in one prompt but checks only two beforehand. If
     * WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE are both already granted, AOE starts
     * immediately; otherwise the answer arrives in onRequestPermissionsResult under
     * WRITE_EXTERNAL_STORAGE_REQUEST_CODE.
     */
    private void requestStoragePermission(){
	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){  
        	// The fully qualified android.Manifest is needed because this package declares its own
        	// Manifest class, and an unqualified Manifest would resolve to that one.
        	int writePermission = ContextCompat.checkSelfPermission(mContext,
            		android.Manifest.permission.WRITE_EXTERNAL_STORAGE);  
        	int phonePermission = ContextCompat.checkSelfPermission(mContext,
            		android.Manifest.permission.READ_PHONE_STATE);
        	if (writePermission != PackageManager.PERMISSION_GRANTED ||	phonePermission != PackageManager.PERMISSION_GRANTED) {  
            	ActivityCompat.requestPermissions(this,  
                		new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                		android.Manifest.permission.READ_EXTERNAL_STORAGE,
                		android.Manifest.permission.GET_ACCOUNTS,android.Manifest.permission.READ_PHONE_STATE},
                		WRITE_EXTERNAL_STORAGE_REQUEST_CODE);   
									
			}else{
				startAOE();
		}
	}
    }  
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,  
                                           @NonNull int[] grantResults) {  
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);  										   
        // Only the first result, WRITE_EXTERNAL_STORAGE, decides. A denial requests the
        // permissions again, so the prompt comes back each time it is refused, until the user
        // asks not to be asked again.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {  											   
            // An empty array, which Android delivers when the request is interrupted, fails the
            // length check and goes on to the rationale check.
            if(grantResults == null){
				return;
			}else{
				if (grantResults.length > 0  
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  
                	startAOE();
            	} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                	requestStoragePermission(); 
				}
			}				
        }  
    }  
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
