/*
 * Shows one message, passed as JSON in the "data" intent extra, together with its replies fetched
 * from the server. initData fills the header views and id from the extra, then requests the
 * replies into ja and the list. It runs in onCreate and onResume and again after every delete or
 * reply post, so the list is always refetched from the server. On first start both onCreate and
 * onResume call it, so two requests go out. Long pressing a reply offers to delete the reply at
 * that position in ja.
 */
package tech.caldania.fortunetelling;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.request.HTTPRequest;
import com.galronor.request.onRequestOverListener;
import com.galronor.tools.ActivityUtils;
import com.galronor.tools.MathUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.caldania.adapters.MsgReplyAdapter;
import tech.caldania.constant.Constant;
import tech.caldania.model.User;

public class MsgDetailActivity extends AppCompatActivity {
    private ListView listView = null;
    private ProgressBar loading = null;
    /**
     * Holds the last replies fetched, in the same order as the list rows, because the adapter is
     * built from this array. It stays null until a fetch succeeds.
     */
    private JSONArray ja = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgdetail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        listView = ActivityUtils.findViewById(this, R.id.listView);
        et_input = ActivityUtils.findViewById(this, R.id.et_input);
        loading = ActivityUtils.findViewById(this, R.id.loading);
        tv_nickname = ActivityUtils.findViewById(this, R.id.tv_nickname);
        tv_date = ActivityUtils.findViewById(this, R.id.tv_date);
        tv_content = ActivityUtils.findViewById(this, R.id.tv_content);
        ActivityUtils.findViewById(this, R.id.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed.
                deleteNotify(position);
                return false;
            }
        });
        initData();
    }

    private void deleteNotify(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage("您确认要删除该内容吗？");
        // Deletion is wired to the negative button and cancelling to the positive one, so the
        // labels, not the button roles, tell the user which is which.
        dialog.setNegativeButton("确认删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                delete(position);
            }
        });
        dialog.setPositiveButton("取消操作", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void delete(int position) {

        try {
            User user = Constant.getMe(this);
            // If no user is stored, -1 is sent as the uid and the request still goes out.
            int uid = -1;
            if(user != null){
                uid = user.getId();
            }
            loading.setVisibility(View.VISIBLE);
            // The list position indexes ja directly. A null ja or an out-of-range position throws,
            // and the catch below only hides the spinner.
            JSONObject jo = ja.getJSONObject(position);
            final int id = jo.getInt("id");
            Bundle bundle = new Bundle();
            bundle.putString("id", ""+id);
            bundle.putString("uid", ""+uid);
            HTTPRequest.POST(this, Constant.URL.URL_REPLY_DELETE, bundle, new onRequestOverListener() {
                @Override
                public void onRequestOver(String result) {
                    loading.setVisibility(View.GONE);
                    // The result is only logged; the list is reloaded whatever the server
                    // answered.
                    Log.e("onRequestOver", result);
                    initData();
                }
            });
        } catch (Exception e) {
            loading.setVisibility(View.GONE);
        }
    }

    private TextView tv_nickname = null;
    private TextView tv_date = null;
    private TextView tv_content = null;
    private EditText et_input = null;
    /**
     * Id of the message shown; it is set from the extra and sent by both the replies request and
     * reply posting.
     */
    private int id = 0;
    private void initData() {
        // Any failure reading this extra shows a toast and returns before the request, so id keeps
        // its earlier value, which is 0 at first.
        String data = getIntent().getStringExtra("data");
        try {
            JSONObject jo = new JSONObject(data);
            id = jo.getInt("id");
            // The mobile number is shown after the nickname in full-width parentheses.
            tv_nickname.setText(jo.getString("nickname")+"（"+jo.getString("mobile")+"）");
            tv_date.setText(MathUtils.timeFormat(jo.getLong("time")));
            tv_content.setText(jo.getString("msg"));
        } catch (Exception e) {
            Toast.makeText(this, "数据解析错误", Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", ""+id);
        loading.setVisibility(View.VISIBLE);
        HTTPRequest.GET(this, Constant.URL.URL_MSG_DETAIL, bundle, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                loading.setVisibility(View.GONE);
                try {
                    JSONObject jo = new JSONObject(result);
                    if(jo.getBoolean("state")){
                        // ja and the adapter are replaced only on a true state; otherwise, or on a
                        // parse error, the list keeps its old rows.
                        ja = jo.getJSONArray("message");
                        listView.setAdapter(new MsgReplyAdapter(MsgDetailActivity.this, ja));
                    }
                } catch (Exception e) {

                }
            }
        });


    }

    public void onSendClick(View view) {
        // Opens the new-message form; this screen reloads through onResume when the user comes
        // back.
        startActivity(new Intent(this, MsgActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    public void onSubmitClick(View view) {
        String input = et_input.getText().toString();
        // Only empty input is rejected; whitespace alone is accepted.
        if(input.isEmpty()){
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
        }else{
            User user = Constant.getMe(this);
            if(user == null){
                Toast.makeText(this, "该功能需登录后使用", Toast.LENGTH_SHORT).show();
            }else{
                Bundle bundle = new Bundle();
                // The reply is attached to the id set by the last successful initData.
                bundle.putString("id", ""+id);
                bundle.putString("uid", ""+user.getId());
                bundle.putString("content", input);
                loading.setVisibility(View.VISIBLE);
                HTTPRequest.POST(this, Constant.URL.URL_REPLY_MSG, bundle, new onRequestOverListener() {
                    @Override
                    public void onRequestOver(String result) {
                        loading.setVisibility(View.GONE);
                        // The list is refetched whatever the result, and the input field keeps its
                        // text.
                        initData();
                    }
                });
            }

        }

    }
}
