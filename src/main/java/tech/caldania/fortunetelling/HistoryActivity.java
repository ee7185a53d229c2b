/*
 * Shows the signed-in user's order list. On create it reads the stored user, requests that user's
 * orders, and then either fills the list or shows the empty tip. If no user is stored, it shows a
 * toast and closes without sending any request.
 */
package tech.caldania.fortunetelling;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.request.HTTPRequest;
import com.galronor.request.onRequestOverListener;
import com.galronor.tools.ActivityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.caldania.adapters.HistoryAdapter;
import tech.caldania.constant.Constant;
import tech.caldania.model.User;

public class HistoryActivity extends AppCompatActivity {
    private ListView listView =null;
    private TextView tv_tip = null;
    private ProgressDialog loading = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        listView = ActivityUtils.findViewById(this, R.id.listView);
        tv_tip = ActivityUtils.findViewById(this, R.id.tv_tip);
        loading = new ProgressDialog(this);
        loading.setMessage("loading...");
        // Called last because the request uses the list, the tip view and the dialog created just
        // above.
        initData();

    }

    //请求数据
    private void initData() {
        User user = Constant.getMe(this);
        if(user == null){
            Toast.makeText(this, "您还没有登录，请登录后重试", Toast.LENGTH_SHORT).show();
            // finish() does not stop this method; the else branch is what keeps a request from
            // being sent without a user.
            finish();
        }else{
            loading.show();
            Bundle bundle = new Bundle();
            bundle.putString("uid", ""+user.getId());
            bundle.putString("begin", "0");
            // The same fixed range, begin 0 and over 100, is requested every time, and no further
            // page is fetched.
            bundle.putString("over", "100");
            bundle.putString("type", "0");
            HTTPRequest.GET(this, Constant.URL.URL_ORDERS, bundle, new onRequestOverListener() {
                @Override
                public void onRequestOver(String result) {
                    // The dialog is dismissed before parsing, so it closes even when the response
                    // is not valid JSON.
                    loading.dismiss();
                    try {
                        JSONObject jo = new JSONObject(result);
                        // On a true state, "message" holds the order array; on a false state, it
                        // holds a text shown as a toast.
                        if(jo.getBoolean("state")){
                            JSONArray ja = jo.getJSONArray("message");
                            if(ja.length() == 0){
                                // An empty array only reveals the tip; no adapter is set.
                                tv_tip.setVisibility(View.VISIBLE);
                            }else{
                                tv_tip.setVisibility(View.GONE);
                                listView.setAdapter(new HistoryAdapter(HistoryActivity.this, ja));
                            }

                        }else{
                            Toast.makeText(HistoryActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(HistoryActivity.this, "数据返回异常", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
