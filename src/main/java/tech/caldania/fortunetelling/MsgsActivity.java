/*
 * Shows a list of messages fetched from the server, opens a detail screen when an entry is tapped,
 * and deletes an entry after confirmation on a long press. onCreate wires the views and listeners
 * and then calls initData. initData GETs the list and keeps the returned array in ja, which the
 * click and delete handlers index by list position. delete POSTs the entry's id and calls initData
 * again when the request finishes, so the list reloads after each delete.
 */
package tech.caldania.fortunetelling;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galronor.request.HTTPRequest;
import com.galronor.request.onRequestOverListener;
import com.galronor.tools.ActivityUtils;
import com.galronor.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.caldania.adapters.MsgAdapter;
import tech.caldania.constant.Constant;
import tech.caldania.model.User;

public class MsgsActivity extends AppCompatActivity {
    private ListView listView = null;
    private ProgressBar loading = null;

    /**
     * Last array from a successful load, and the same array given to the adapter, so list
     * positions map directly to indices here; null until the first load succeeds.
     */
    private JSONArray ja = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgs);
        // The translucent status and navigation bar flags are only applied on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        ActivityUtils.findViewById(this, R.id.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgsActivity.this.finish();
            }
        });
        listView = ActivityUtils.findViewById(this, R.id.listView);
        loading = ActivityUtils.findViewById(this, R.id.loading);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject jo = ja.getJSONObject(position);
                    Intent intent = new Intent(MsgsActivity.this, MsgDetailActivity.class);
                    // The whole entry is passed as a JSON string under "data"; any failure, such
                    // as ja still being null, is shown as a toast of the exception message.
                    intent.putExtra("data", jo.toString());
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MsgsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                deleteNotify(position);
                // Returning true consumes the long press, so a normal item click is not also
                // delivered.
                return true;
            }
        });
        initData();
    }

    private void delete(final int position) {

        try {
            loading.setVisibility(View.VISIBLE);
            // If ja is null or the entry has no integer "id", the catch hides the spinner again
            // and no request is sent.
            int id = ja.getJSONObject(position).getInt("id");
            Bundle bundle = new Bundle();
            bundle.putString("id", "" + id);
            HTTPRequest.POST(this, Constant.URL.URL_MSG_DELETE, bundle, new onRequestOverListener() {
                @Override
                public void onRequestOver(String result) {
                    loading.setVisibility(View.GONE);
                    // The response body is not inspected; the list is reloaded whether or not the
                    // delete took effect.
                    MsgsActivity.this.initData();
                }
            });
        } catch (Exception e) {
            loading.setVisibility(View.GONE);
        }
    }

    private void deleteNotify(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage("您确认要删除该内容吗？");
        // The delete action is attached to the negative button; only this button calls delete,
        // while the positive button just dismisses the dialog.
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


    private void initData() {
        User user = Constant.getMe(this);
        Bundle bundle = new Bundle();
        // "-2" is sent when nobody is logged in
        bundle.putString("uid", "-2");
        // Replaces the "-2" default with the logged-in user's id.
        if (user != null) bundle.putString("uid", user.getId() + "");
        bundle.putString("imei", DeviceUtils.getImei(this));
        loading.setVisibility(View.VISIBLE);
        HTTPRequest.GET(this, Constant.URL.URL_MSGS, bundle, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                loading.setVisibility(View.GONE);
                // If "state" is false or the response fails to parse, ja and the current adapter
                // are left unchanged and the error is silently dropped.
                try {
                    JSONObject jo = new JSONObject(result);
                    boolean state = jo.getBoolean("state");
                    if (state) {
                        ja = jo.getJSONArray("message");
                        listView.setAdapter(new MsgAdapter(MsgsActivity.this, ja));
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    public void onSendClick(View view) {
        startActivity(new Intent(this, MsgActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate on first start, so the list is requested twice
        // then, and again each time the screen returns, such as after sending a message.
        initData();
    }
}
