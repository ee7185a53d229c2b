/*
 * Login screen by mobile number and SMS code. When a user is already stored, it goes straight to
 * HomeActivity. Otherwise a background thread ticks once a second, decrements the shared count and
 * refreshes the send-code button. A successful code request sets count to 120, which keeps the
 * button locked for about two minutes. The number that received the code is kept as the mobile
 * field's tag, and onLoginClick sends that number. A successful login saves the user JSON and uid
 * through Constant, where later screens read them.
 */
package tech.caldania.fortunetelling;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galronor.request.HTTPRequest;
import com.galronor.request.onRequestOverListener;
import com.galronor.tools.ActivityUtils;
import com.galronor.tools.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tech.caldania.constant.Constant;
import tech.caldania.model.User;

public class MainActivity extends AppCompatActivity {
    private EditText et_mobile = null;
    private EditText et_code = null;
    private Button btnSendCode = null;
    private ProgressDialog loading = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From API 19 on, the status and navigation bars are made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        btnSendCode = ActivityUtils.findViewById(this, R.id.btnSendCode);
        et_code = ActivityUtils.findViewById(this, R.id.et_code);
        et_mobile = ActivityUtils.findViewById(this, R.id.et_mobile);
        loading = new ProgressDialog(this);
        loading.setMessage("loading...");
        User user = Constant.getMe(this);
        if(user != null){
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            // finish() only asks for the activity to close, so this line still runs on the
            // still-live view.
            et_mobile.setText(user.getMobile());
        }else{
            //每秒刷新验证码按钮的倒计时状态
            new Thread(){
                @Override
                public void run() {
                    try {
                        // The loop stops once finish() or onDestroy() sets isDestroy; the flag is
                        // checked only after each sleep, so one more tick may run.
                        while(!isDestroy){
                            Thread.sleep(1000);
                            // A count from 1 to 120 shows the remaining seconds and disables the
                            // button, while 0 or the initial -1 restores it. After a successful
                            // send sets 120, the first tick shows 120 and then decrements to 119.
                            // The tick that sees 0 re-enables the button, about 120 seconds later.
                            if(count>0 && count <121){
                                // Views may only be touched on the UI thread. The Runnable reads
                                // count when it runs, so the number shown can already be one
                                // lower.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnSendCode.setText(count+"s后可重新获取");
                                        btnSendCode.setClickable(false);
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnSendCode.setText("点击获取验证码");
                                        btnSendCode.setClickable(true);
                                    }
                                });
                            }
                            // It locks on the same object as the assignment in onCodeClick, so the
                            // decrement and its clamp cannot interleave with setting 120. The
                            // clamp keeps count at 0 while idle.
                            synchronized (MainActivity.this) {
                                count--;
                                if(count < 0 ){
                                    count = 0;
                                }
                            }

                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    super.run();
                }
            }.start();

        }

    }

    /**
     * volatile makes the background thread see the flag set on the UI thread.
     */
    private volatile boolean isDestroy = false;
    @Override
    public void finish() {
        isDestroy = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish (a rotation, say): the countdown thread stops here too.
        isDestroy = true;
        super.onDestroy();
    }

    /**
     * -1 before any send and 120 right after a successful send; volatile because both threads read
     * it.
     */
    private volatile int count = -1;//发送验证码计时
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    //发送验证码
    public void onCodeClick(View view) {
        final String mobile = et_mobile.getText().toString();
        // Only the length is checked; any 11 characters are accepted.
        if(mobile.length() != 11){
            showToast("请输入11位手机号");
        }else{
            loading.show();
            Bundle bundle = new Bundle();
            bundle.putString("mobile", mobile);
            // The field is locked while the request runs and unlocked again on failure. On success
            // it stays locked, so the shown number matches the tag used for login.
            et_mobile.setFocusable(false);
            HTTPRequest.POST(this, Constant.URL.URL_CODE, bundle, new onRequestOverListener() {
                @Override
                public void onRequestOver(String result) {
                    loading.dismiss(); //取消进度圈
                    try {
                        JSONObject jo = new JSONObject(result);
                        if(jo.getBoolean("state")){
                            synchronized (MainActivity.this) {
                                count = 120;
                            }
                            // The tag keeps the exact number that received the code; onLoginClick
                            // reads it instead of the field.
                            et_mobile.setTag(mobile);
                        }else{
                            et_mobile.setFocusableInTouchMode(true);
                            showToast(jo.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        et_mobile.setFocusableInTouchMode(true);
                        showToast("数据返回异常");
                    }
                }
            });


        }
    }

    //登录触发
    public void onLoginClick(View view) {
        String mobile = (String) et_mobile.getTag();
        // The tag stays null until a code request succeeds.
        if(mobile == null){
            showToast("请先成功获取验证码");
        }else{
            String code = et_code.getText().toString();
            // The code must be exactly 4 characters.
            if(code.length() != 4){
                showToast("请输入四位验证码");
            }else{
                loading.show();
                Bundle bundle = new Bundle();
                bundle.putString("mobile", mobile);
                bundle.putString("code", code);
                bundle.putString("imei", DeviceUtils.getImei(this));
                et_mobile.setFocusable(false);
                HTTPRequest.POST(this, Constant.URL.URL_LOGIN, bundle, new onRequestOverListener() {
                    @Override
                    public void onRequestOver(String result) {
                        loading.dismiss();
                        try {
                            JSONObject jo = new JSONObject(result);
                            if(jo.getBoolean("state")){
                                jo = jo.getJSONObject("message");
                                // The whole "message" object is saved as "userinfo" so getMe can
                                // rebuild the User, and its "id" is saved separately for getUid.
                                // Both happen before HomeActivity starts.
                                Constant.save(MainActivity.this, "userinfo", jo.toString());
                                Constant.saveUid(MainActivity.this, jo.getInt("id"));
                                startActivity(new Intent(MainActivity.this, HomeActivity.class));
                                finish();
                            }else{
                                showToast(jo.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }

    //注册触发
    public void onRegisterClick(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }


    //游客账号
    public void onGoClick(View view) {
        // Guest entry: HomeActivity opens with no user stored, so screens that need getMe see
        // null.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

}
