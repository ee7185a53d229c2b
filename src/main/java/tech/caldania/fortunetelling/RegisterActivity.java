/*
 * Registration screen: the user requests a verification code for an 11-character mobile number,
 * then submits a nickname, that number, a 4-character code and a device identifier to the server.
 * A background ticker started in onCreate wakes once a second, relabels the send-code button on
 * the UI thread according to count, then decrements count. A successful code request sets count to
 * 120, which keeps the button unclickable through the countdown, and stores the number as the
 * mobile field's tag. onRegisterClick refuses to run until that tag exists, so the code request
 * must succeed first. Setting isDestroy ends the ticker loop.
 */
package tech.caldania.fortunetelling;

import android.app.ProgressDialog;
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

public class RegisterActivity extends AppCompatActivity {

    private EditText et_mobile = null;//用户输入的手机号码
    private EditText et_code = null;//用户输入的验证码
    private EditText et_nickname = null;//用户输入的昵称
    private Button btnSendCode = null;//获取验证码的按钮
    private ProgressDialog loading = null;//等待窗口
    /**
     * Written on the UI thread and read by the ticker loop; volatile so the loop sees the change,
     * and it exits once its current one-second sleep ends.
     */
    private volatile boolean isDestroy = false;//是否销毁了activity
    /**
     * -1 means idle: the first tick shows the default label and clamps it to 0. Values 1 to 120
     * mean a countdown is running; the ticker and onCodeClick change it only while holding the
     * activity's lock.
     */
    private volatile int count = -1;//获取验证码后的倒数计时器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        //修改状态栏颜色，4.4, 5.0及以上版本使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //透明导航栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        //初始化EditText和Button
        et_nickname = ActivityUtils.findViewById(this,R.id.et_nickname);
        btnSendCode = ActivityUtils.findViewById(this,R.id.btnSendCode);
        et_code = ActivityUtils.findViewById(this,R.id.et_code);
        et_mobile = ActivityUtils.findViewById(this,R.id.et_mobile);
        //创建等待窗口
        loading = new ProgressDialog(this);
        loading.setMessage("loading...");
        //创建读秒线程
        new Thread() {
            @Override
            public void run() {
                try {
                    //当没有销毁这个activity时，执行以下任务
                    while(!isDestroy){
                        //每隔一秒
                        Thread.sleep(1000);
                        //进行倒数
                        if(count > 0 && count < 121) {
                            // Only counts 1 to 120 disable the button. Example: after a successful
                            // request count is 120, so for roughly 120 ticks the button shows the
                            // remaining seconds and can't be clicked; once count reaches 0 the
                            // else branch restores the label and clickability.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //设置button的文字为多少秒后可重新获取
                                    btnSendCode.setText(count+"s后可重新获取");
                                    btnSendCode.setClickable(false);
                                }
                            });
                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //设置button的文字可进行一次获取验证码的操作
                                    btnSendCode.setText("点击获取验证码");
                                    btnSendCode.setClickable(true);
                                }
                            });
                        }
                        //让定时器不断变化
                        synchronized (RegisterActivity.this) {
                            // Runs under the same lock as the assignment in onCodeClick, so a
                            // decrement and a reset to 120 can't interleave. Clamping keeps count
                            // at 0 while idle, so idle ticks just store 0 again.
                            count -- ;
                            if(count < 0)//计时器复位
                                count = 0;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the ticker for good; the button then keeps whatever label
                    // it was last given.
                    e.printStackTrace();
                }
                super.run();
            }
        }.start();
    }

    @Override
    public void finish() {
        // Set here as well as in onDestroy, so the ticker stops as soon as the activity starts
        // finishing.
        isDestroy = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish (a rotation, say): the ticker thread stops here too.
        isDestroy = true;
        super.onDestroy();
    }

    /**
     * 弹出提示框
     * @param str
     */
    private void showToast(String str){
        Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
    }

    /**
     * 点击获取验证码按钮行为函数
     * @param view
     */
    public void onCodeClick(View view){
        //获取手机号码
        final String mobile = this.et_mobile.getText().toString();
        // Only the length is checked, so any 11 characters pass, digits or not; shorter or longer
        // input just shows a hint and sends nothing.
        if(mobile.length() != 11){
            showToast("请输入11位手机号");
        }
        else{
            // The dialog stays up until the request callback dismisses it.
            loading.show();
            Bundle bundle = new Bundle();
            bundle.putString("mobile",mobile);
            // The field is locked while the request runs; the callback unlocks it only when the
            // code request fails or the reply can't be parsed.
            this.et_mobile.setFocusable(false);
            HTTPRequest.POST(this, Constant.URL.URL_CODE, bundle, new onRequestOverListener(){//向服务器发送获取验证码的请求
                @Override
                public void onRequestOver(String result) {
                    //关闭等待窗口
                    loading.dismiss();
                    try {
                        // With state true, the countdown starts and the number goes into the
                        // field's tag. onRegisterClick reads that tag as proof of a successful
                        // code request. With state false or a malformed reply, the field becomes
                        // editable again, by touch too.
                        JSONObject jo = new JSONObject(result);
                        //提示服务器返回的消息
                        showToast(jo.getString("message"));
                        //如果获取失败
                        if(!jo.getBoolean("state")){
                            //重新获取输入焦点
                            et_mobile .setFocusableInTouchMode(true);
                        }else{//获取成功
                            //提示120s后再进行一次获取
                            synchronized (RegisterActivity.this) {
                                // 120 starts the longest countdown the ticker shows. The tag set
                                // right after uses the number captured at click time, so it
                                // matches the number the code was sent to.
                                count = 120;
                            }
                            //获取验证码交互成功
                            et_mobile.setTag(mobile);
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

    /**
     * 注册按钮点击事件行为函数
     * @param view
     */
    public void onRegisterClick(View view){
        //判断昵称是否为空
        String nickname = this.et_nickname.getText().toString();
        // Checks run in order: nickname, code-request tag, code length. The first one that fails
        // shows its hint and returns before any request or loading dialog.
        if(nickname.isEmpty()){
            showToast("请输入昵称");
            return;
        }
        //判断是否已成功获取验证码
        String mobile = (String) this.et_mobile.getTag();
        if(mobile == null) {
            showToast("请先成功获取验证码");
            return;
        }
        //判断输入的验证码是否为4位
        final String code = this.et_code.getText().toString();
        if(code.length() != 4){
            showToast("请输入四位验证码");
            return;
        }
        //打开等待窗口
        loading.show();
        //获取设备唯一标示符
        final String imei = DeviceUtils.getImei(this);
        // All four values travel as named fields in one POST to the register URL.
        Bundle bundle = new Bundle();
        bundle.putString("mobile",mobile);
        bundle.putString("code",code);
        bundle.putString("nickname",nickname);
        bundle.putString("imei",imei);
        //设置手机号不得再修改
        this.et_mobile.setFocusable(false);
        //注册
        HTTPRequest.POST(this, Constant.URL.URL_REGISTER, bundle, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                loading.dismiss();
                try {
                    JSONObject jo = new JSONObject(result);
                    //判断是否注册成功
                    if(jo.getBoolean("state")){
                        // On success the screen closes and the toast follows; on failure the
                        // server's message is shown and the mobile field stays locked.
                        finish();
                        showToast("注册成功");
                    }else{
                        //显示服务器发回来的提示消息
                        showToast(jo.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed reply only logs the stack trace; the loading dialog is already
                    // gone, so the user sees no message.
                    e.printStackTrace();
                }
            }
        });
    }

    //点击前往登录页面
    public void onLoginClick(View view){
        // finish sets the same flag, so either write stops the ticker.
        this.isDestroy = true;
        finish();
    }
}
