/*
 * A form screen that posts a message with a nickname, a mobile number and text. The three fields
 * are checked in order, and only the first empty one is reported. The uid sent is the stored
 * user's id, or "-3" when nobody is logged in. The server's message is always shown, and the
 * screen closes only when the server's state is true.
 */
package tech.caldania.fortunetelling;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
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

public class MsgActivity extends AppCompatActivity {
    private ProgressDialog loading = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        loading = new ProgressDialog(this);
        // The dialog is built once here and shown around each submit request.
        loading.setMessage("正在提交...");
        ActivityUtils.findViewById(this, R.id.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onGoClick(View view) {
        // The fields are looked up on every click instead of being kept in fields.
        EditText et_nickname = ActivityUtils.findViewById(this, R.id.et_nickname);
        EditText et_mobile = ActivityUtils.findViewById(this, R.id.et_mobile);
        EditText et_msg = ActivityUtils.findViewById(this, R.id.et_msg);

        String nickname = et_nickname.getText().toString();
        String mobile = et_mobile.getText().toString();
        String msg = et_msg.getText().toString();
        // Only emptiness is checked, so the mobile field accepts any non-empty text.
        if(nickname.isEmpty()){
            showToast("请输入您的昵称");
        }else if(mobile.isEmpty()){
            showToast("请输入您的手机号码");
        }else if(msg.isEmpty()){
            showToast("请输入留言内容");
        }else {
            loading.show();
            User user = Constant.getMe(this);
            Bundle bundle = new Bundle();
            // "-3" is the value for no user; the putString below replaces it under the same key
            // when a user exists.
            bundle.putString("uid", "-3");
            if(user != null){
                bundle.putString("uid", ""+user.getId());
            }
            bundle.putString("nickname", nickname);
            bundle.putString("imei", DeviceUtils.getImei(this));
            bundle.putString("mobile", mobile);
            bundle.putString("msg", msg);
            HTTPRequest.POST(this, Constant.URL.URL_MSG_SEND, bundle, new onRequestOverListener() {
                @Override
                public void onRequestOver(String result) {
                    // The dialog is dismissed before parsing, so it closes even when the parse
                    // fails.
                    loading.dismiss();
                    try {
                        JSONObject jo = new JSONObject(result);
                        // The toast comes before the state check, so the server's text appears on
                        // both success and failure.
                        showToast(jo.getString("message"));
                        // On failure the screen stays, with the typed message, for another try.
                        if (jo.getBoolean("state"))
                            finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("数据返回异常");
                    }
                }
            });
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
    }
}
