/*
 * Collects a fortune-reading order, posts it, then walks the user through paying and proving
 * payment. The launching intent's category picks the form variant: 5 shows a second person's name,
 * birthday and birthplace, and 6 shows a free-text question. Submitting posts the form, and the
 * reply's order time and uid are kept in fields. A payment dialog then offers saving the QR image
 * and choosing a receipt picture from the album or camera. onActivityResult scales that picture to
 * 300 px wide into filePath off the main thread, and the preview dialog uploads it and binds the
 * returned image URL to the order before the activity finishes.
 */
package tech.caldania.fortunetelling;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galronor.request.HTTPRequest;
import com.galronor.request.onRequestOverListener;
import com.galronor.tools.ActivityUtils;
import com.galronor.tools.BitmapUtil;
import com.galronor.tools.DeviceUtils;
import com.galronor.tools.DisplayUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.feezu.liuli.timeselector.TimeSelector;
import org.feezu.liuli.timeselector.Utils.DateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.caldania.adapters.ListCityAdapter;
import tech.caldania.constant.Constant;
import tech.caldania.model.City;
import tech.caldania.model.User;

public class PostActivity extends AppCompatActivity {

    private LinearLayout layout = null;
    private EditText et_nickname = null;
    private EditText et_nickname_girl = null;
    private RadioButton radioMale = null;
    private RadioButton radioFemale = null;
    private TextView tv_birthday = null;
    private TextView tv_birthday_girl = null;
    private TextView tv_county = null;
    private TextView tv_city = null;
    private TextView tv_province = null;
    private EditText et_content = null;
    private TextView tv_city_girl = null;
    private TextView tv_province_girl = null;
    private TextView tv_county_girl = null;
    private ProgressDialog loading = null;
    private final String TAG = PostActivity.class.getSimpleName();
    /**
     * Order type from the intent extra; each of 1 to 7 sets a title, and 5 and 6 also change which
     * rows are shown. The default 7 applies when the extra is missing.
     */
    private int category = 7;
    /**
     * Sent with the order as text, e.g. 9.9 becomes "9.9"; it is 0.0 when no extra is given.
     */
    private double price = 0d;
    private TextView tv_title = null;
    private View layout_input = null;
    /**
     * Request codes for startActivityForResult; they also equal the item indexes of the
     * album/camera chooser, which onAlbumClick compares against.
     */
    private int SELECT_PICTURE = 0;
    private int SELECT_CAMER = 1;
    /**
     * Holds the decoded receipt picture; on each new pick the old one is recycled, and the decoded
     * picture is then replaced by its scaled copy.
     */
    private Bitmap bmp = null;
    /**
     * Fixed once per activity instance from the creation time, so the camera output, the scaled
     * save, the preview and the upload all use the same file, and a second pick overwrites the
     * first.
     */
    private String filePath = Constant.getCacheFolder() + "" + System.currentTimeMillis() + "_pay.png";
    /**
     * Starts as the local clock and is replaced by the server's order time before any receipt is
     * bound.
     */
    private long ordertime = System.currentTimeMillis();
    /**
     * Stays -1 until the order reply supplies the order's uid, which is sent when binding the
     * receipt.
     */
    private int uid = -1;
    private TextView tv_post_tip;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        // Translucent system bars are requested only from KitKat on; older versions keep the
        // default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // initViews must run first because it sets the visibility of the category rows, and
        // calLayoutHeight counts only visible rows.
        initViews();
        calLayoutHeight();
    }

    private void initViews() {

        category = getIntent().getIntExtra("category", 7);
        price = getIntent().getDoubleExtra("price", 0d);
        loading = new ProgressDialog(this);
        loading.setMessage("loading...");
        tv_post_tip = ActivityUtils.findViewById(this, R.id.tv_post_tip);
        tv_title = ActivityUtils.findViewById(this, R.id.tv_title);
        et_nickname = ActivityUtils.findViewById(this, R.id.et_nickname);
        et_nickname_girl = ActivityUtils.findViewById(this, R.id.et_nickname_girl);
        layout = ActivityUtils.findViewById(this, R.id.linearLayout);
        radioMale = ActivityUtils.findViewById(this, R.id.radioMale);
        radioFemale = ActivityUtils.findViewById(this, R.id.radioFemale);
        tv_birthday = ActivityUtils.findViewById(this, R.id.tv_birthday);
        tv_birthday_girl = ActivityUtils.findViewById(this, R.id.tv_birthday_girl);
        tv_province = ActivityUtils.findViewById(this, R.id.tv_province);
        tv_city = ActivityUtils.findViewById(this, R.id.tv_city);
        tv_county = ActivityUtils.findViewById(this, R.id.tv_county);

        tv_province_girl = ActivityUtils.findViewById(this, R.id.tv_province_girl);
        tv_city_girl = ActivityUtils.findViewById(this, R.id.tv_city_girl);
        tv_county_girl = ActivityUtils.findViewById(this, R.id.tv_county_girl);

        et_content = ActivityUtils.findViewById(this, R.id.et_content);
        layout_input = ActivityUtils.findViewById(this, R.id.layout_input);

        // Without a description extra the tip row is removed instead of being left empty.
        String description = getIntent().getStringExtra("description");
        if (description != null) {
            tv_post_tip.setText(description);
        } else {
            tv_post_tip.setVisibility(View.GONE);
        }
        // A missing signed-in user gets a guest nickname, so the required-name check can still
        // pass.
        User user = Constant.getMe(this);
        if (user == null) {
            et_nickname.setText("游客");
        } else {
            et_nickname.setText(user.getNickname());
        }
        // Each category sets the title. Category 5 turns the form into a two-person one: it
        // relabels the first person's rows as the man's, clears the prefilled name, shows the
        // woman's name, birthday and place rows, and hides the sex choice.
        if (category == 1) {
            tv_title.setText("基本预测");
        } else if (category == 2) {
            tv_title.setText("财运预测");
        } else if (category == 3) {
            tv_title.setText("婚姻预测");
        } else if (category == 4) {
            tv_title.setText("工作预测");
        } else if (category == 5) {
            tv_title.setText("合婚预测");
            ((TextView) ActivityUtils.findViewById(this, R.id.tv_tip_birth)).setText("男方生日：");
            ((TextView) ActivityUtils.findViewById(this, R.id.tv_nickname_male)).setText("男方姓名：");
            ((TextView) ActivityUtils.findViewById(this, R.id.tv_place_male)).setText("男方生地：");
            et_nickname.setText("");
            View layout_female = ActivityUtils.findViewById(this, R.id.layout_female);
            View layout_sex = ActivityUtils.findViewById(this, R.id.layout_sex);
            View layout_birth_female = ActivityUtils.findViewById(this, R.id.layout_birth_female);
            ((View) ActivityUtils.findViewById(this, R.id.layout_place_male)).setVisibility(View.VISIBLE);
            layout_birth_female.setVisibility(View.VISIBLE);
            layout_female.setVisibility(View.VISIBLE);
            layout_sex.setVisibility(View.GONE);

        } else if (category == 6) {
            // Only this category shows the free-text question, which onSubmitClick then requires.
            tv_title.setText("特别预测");
            layout_input.setVisibility(View.VISIBLE);
        } else if (category == 7) {
            tv_title.setText("首单预测");
        }
        ActivityUtils.findViewById(this, R.id.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void calLayoutHeight() {
        // The height starts at 40 dp and adds, for every visible child with a tag, the tag parsed
        // as a dp count. For example, visible rows tagged 50 and 60 give 40 + 50 + 60 = 150 dp. A
        // non-numeric tag throws NumberFormatException.
        int height = DisplayUtils.dipToPx(this, 40);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE && view.getTag() != null) {
                int rowHeightDP = Integer.parseInt(view.getTag() + "");
                height += DisplayUtils.dipToPx(this, rowHeightDP);
            }
        }

        // The cast requires the layout's parent to be a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
        lp.height = height;
        layout.setLayoutParams(lp);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Button handler that checks the form in a fixed order, shows only the first missing item, and
     * otherwise posts the order.
     */
    public void onSubmitClick(View view) {


        String sex;
        // Anything but the male button, including neither being checked, sends "1".
        if (radioMale.isChecked()) {
            sex = "0";
        } else {
            sex = "1";
        }
        String content = et_content.getText().toString();

        // The birthday tag is the Calendar that showDateDelDialog stores, so text alone doesn't
        // count as a chosen date.
        if (tv_birthday.getTag() == null) {
            showToast("请输入生日信息");
        } else if (tv_birthday_girl.getTag() == null && category == 5) {
            showToast("请输入女方生日信息");
        } else if (category == 6 && content.isEmpty()) {
            showToast("请输入预测内容");
        } else if (category == 5 && et_nickname_girl.getText().toString().isEmpty()) {
            showToast("请输入女方昵称");
        } else if (et_nickname.getText().toString().isEmpty()) {
            showToast("请输入昵称");
        } else {
            // Birthdays are sent as epoch milliseconds in text form, taken from the picked
            // Calendar's getTimeInMillis.
            Calendar calendar = (Calendar) tv_birthday.getTag();
            String birthday = calendar.getTimeInMillis() + "";
            // This local uid is the account id from Constant and hides the field of the same name,
            // which the order reply fills later.
            String uid = Constant.getUid(this) + "";
            String provience = tv_province.getText().toString();
            String city = tv_city.getText().toString();
            String district = tv_county.getText().toString();
            String category = this.category + "";
            String imei = DeviceUtils.getImei(this);
            String price = this.price + "";
            String name = et_nickname.getText().toString();
            // For a pair reading each field carries both people joined by a comma, man first:
            // names become "A,B", birthdays "msA,msB", and the place fields follow the same
            // pattern. An empty place text for the woman leaves a trailing comma.
            if (this.category == 5) {
                name += "," + et_nickname_girl.getText().toString();
                provience += "," + tv_province_girl.getText().toString();
                district += "," + tv_county_girl.getText().toString();
                city += "," + tv_city_girl.getText().toString();
                Calendar calendarGirl = (Calendar) tv_birthday_girl.getTag();
                birthday += "," + calendarGirl.getTimeInMillis();
            }
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid + "");
            bundle.putString("birthday", birthday);
            bundle.putString("provience", provience);
            bundle.putString("name", name);
            bundle.putString("city", city);
            bundle.putString("district", district);
            bundle.putString("content", content);
            bundle.putString("category", category);
            bundle.putString("price", price);
            bundle.putString("imei", imei);
            bundle.putString("sex", sex);
            // The reply callback dismisses the loading dialog before it looks at the outcome.
            loading.show();
            HTTPRequest.POST(this, Constant.URL.URL_POST_ORDER, bundle, new onRequestOverListener() {
                @Override
                public void onRequestOver(String data) {
                    loading.dismiss();
                    try {
                        JSONObject jo = new JSONObject(data);
                        // A false state carries an error text in message. A true state carries an
                        // object with the order's time and uid, and both are needed later to bind
                        // the receipt.
                        if (!jo.getBoolean("state")) {
                            showToast(jo.getString("message"));
                            return;
                        }
                        ordertime = jo.getJSONObject("message").getLong("time");
                        PostActivity.this.uid = jo.getJSONObject("message").getInt("uid");
                        showMoneyDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("数据返回异常");
                    }
                }
            });
        }


    }

    /**
     * Only the woman's birthday row id routes to tv_birthday_girl; any other caller sets the first
     * birthday.
     */
    public void onDateSelectClick(View view) {
        TextView tv;
        if (view.getId() == R.id.layout_birth_female) {
            tv = tv_birthday_girl;
        } else {
            tv = tv_birthday;
        }
        showDateDelDialog(tv);
    }

    /**
     * Reads cname and price from the launching intent again rather than from the fields, with
     * price defaulting to 0. The dialog can't be cancelled by back or an outside tap and closes
     * only through its buttons. It is reopened after a failed or cancelled picture pick.
     */
    private void showMoneyDialog() {
        String name = getIntent().getStringExtra("cname");
        double price = getIntent().getDoubleExtra("price", 0);
        View view = LayoutInflater.from(this).inflate(R.layout.item_money, null, false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setView(view);

        TextView tv_tip = ActivityUtils.findViewById(view, R.id.tv_tip);
        TextView tv_money = ActivityUtils.findViewById(view, R.id.tv_money);
        TextView tv_description = ActivityUtils.findViewById(view, R.id.tv_description);
        // The QR image container, passed to save so its rendered pixels can be written to storage.
        final LinearLayout layoutQR = ActivityUtils.findViewById(view, R.id.layoutQR);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        tv_tip.setText("“" + name + "”需要消费");
        tv_money.setText("￥" + price);
        // The server-side pay tip is used when settings were loaded; otherwise a built-in
        // instruction is shown.
        if (Constant.settingMap != null) {
            tv_description.setText(Constant.settingMap.get("PAY_TIP"));
        } else {
            tv_description.setText("可扫描二维码或保存在微信中扫描，将支付凭证截图，并点击“支付完成，提交截图”。");
        }


        ActivityUtils.findViewById(view, R.id.tv_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(layoutQR);
            }
        });
        // Confirming payment opens the picture source chooser, and the picked image then flows
        // through onActivityResult.
        ActivityUtils.findViewById(view, R.id.tv_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlbumClick();
                alertDialog.dismiss();
            }
        });
        ActivityUtils.findViewById(view, R.id.ic_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Previews the scaled receipt from filePath. On confirm it chains two requests: it uploads the
     * file, then binds the returned image URL to the order using ordertime and uid.
     */
    private void showPayPicDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pay_pic, null, false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);
        ImageView ic_pay_pic = (ImageView) view.findViewById(R.id.ic_pay_pic);
        ImageLoader.getInstance().displayImage("file://" + filePath, ic_pay_pic);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        ActivityUtils.findViewById(view, R.id.tv_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.show();
                HTTPRequest.uploadFile(PostActivity.this, Constant.URL.URL_UPLOAD, filePath, new onRequestOverListener() {
                    @Override
                    public void onRequestOver(String data) {
                        try {
                            JSONObject jo = new JSONObject(data);
                            // On upload success, message holds the stored image's URL, which
                            // becomes imageUrl in the bind request. Loading stays shown until the
                            // bind reply arrives.
                            if (jo.getBoolean("state")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("ordertime", ordertime + "");
                                bundle.putString("uid", uid + "");
                                bundle.putString("imageUrl", jo.getString("message") + "");
                                HTTPRequest.POST(PostActivity.this, Constant.URL.URL_POST_ORDER_BIND, bundle, new onRequestOverListener() {
                                    @Override
                                    public void onRequestOver(String data) {
                                        Log.e("URL_POST_ORDER_BIND", "data=" + data);
                                        loading.dismiss();
                                        try {
                                            JSONObject jo = new JSONObject(data);
                                            // The bind reply's message is shown either way. Only a
                                            // true state closes the dialog and finishes the
                                            // activity, so a failed bind leaves the preview open
                                            // for another try.
                                            showToast(jo.getString("message"));
                                            if (jo.getBoolean("state")) {
                                                alertDialog.dismiss();
                                                finish();
                                            }
                                        } catch (Exception e2) {
                                            showToast("数据返回异常");
                                        }

                                    }
                                });
                            } else {
                                // Each upload failure path dismisses loading itself, because the
                                // bind callback, which would otherwise do it, is never reached.
                                loading.dismiss();
                                showToast(jo.getString("message"));
                            }
                        } catch (Exception e) {
                            loading.dismiss();
                            showToast("数据返回异常");
                        }
                    }
                });

            }
        });
        ActivityUtils.findViewById(view, R.id.ic_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Renders the layout through its drawing cache by building each child's cache and then the
     * layout's. It hands the bitmap to saveImageToGallery, and a null path from that call means
     * the write failed.
     */
    public void save(LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).buildDrawingCache();
        }
        layout.buildDrawingCache();
        Bitmap bmp = layout.getDrawingCache();
        String path = saveImageToGallery(this, bmp);
        if (path == null) {
            Toast.makeText(getApplicationContext(), "保存失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getApplicationContext(), "已存入SD卡（" + path + "），请前往微信扫描支付。", Toast.LENGTH_SHORT).show();
    }

    /**
     * The image is written as a JPEG at quality 100 into the "fortune" folder on external storage,
     * named by the current millisecond. It is then inserted into MediaStore and a scan broadcast
     * is sent so gallery apps list it. Returns null when the file can't be written.
     */
    public static String saveImageToGallery(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "fortune");
        // mkdir creates only this one folder; if it fails, the stream below throws
        // FileNotFoundException and null is returned.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Millisecond names keep repeated saves from overwriting each other unless two saves land
        // in the same millisecond.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // 其次把文件插入到系统图库
        try {
            // A failed gallery insert is only logged; the file was already written, so its path is
            // still returned.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                + file.getPath())));
        return file.getPath();
    }

    /**
     * The three place handlers differ only in level: 0 is province, 1 is city and 2 is district.
     */
    public void onProvinceClick(View view) {
        loadCities(0, view.getId());
    }

    public void onCityClick(View view) {
        loadCities(1, view.getId());
    }

    public void onCountryClick(View view) {
        loadCities(2, view.getId());
    }

    /**
     * The picker is limited to 1900-01-01 through 2100-12-31. Its result text is shown as is and
     * is also parsed with the same "yyyy-MM-dd HH:mm" pattern into a Calendar kept in the view's
     * tag, which onSubmitClick reads.
     */
    private void showDateDelDialog(final TextView tv) {
        TimeSelector timeSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                tv.setText(time);
                Date date = DateUtil.parse(time, "yyyy-MM-dd HH:mm");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                Log.e("timeSelector", date.getTime() + "ms");
                tv.setTag(calendar);
            }
        }, "1900-01-01 00:00", "2100-12-31 00:00");
        timeSelector.show();
    }

    /**
     * Chooses which set of place views to fill from the clicked row's id, fetches the list for the
     * level and opens a chooser.
     */
    private void loadCities(final int type, final int id) {
        TextView tvProv = tv_province;
        TextView tvCity = tv_city;
        TextView tvCountry = tv_county;
        // These three row ids are the woman's place rows; every other id fills the first person's
        // views.
        if (id == R.id.layout_provience || id == R.id.layout_country || id == R.id.layout_city) {
            tvProv = tv_province_girl;
            tvCity = tv_city_girl;
            tvCountry = tv_county_girl;

        }
        loading.show();
        final TextView prove = tvProv;
        final TextView city = tvCity;
        final TextView country = tvCountry;
        String url = Constant.URL.URL_PROVINCE;
        // Province needs no suffix. The city level appends the current province text to the URL
        // and the district level the current city text, so a lower level relies on the level above
        // it already being chosen.
        if (type == 1) {
            url = Constant.URL.URL_CITY + prove.getText().toString();
        } else if (type == 2) {
            url = Constant.URL.URL_DISTRICT + city.getText().toString();
        }
        HTTPRequest.GET(this, url, null, new onRequestOverListener() {
            @Override
            public void onRequestOver(String data) {
                loading.dismiss();
                try {
                    JSONObject jo = new JSONObject(data);
                    List<City> list = new ArrayList<City>();
                    if (jo.getBoolean("state")) {
                        JSONArray ja = jo.getJSONArray("message");
                        Gson gson = new Gson();
                        for (int i = 0; i < ja.length(); i++) {
                            // This loop variable city hides the final TextView city only inside
                            // the loop, so the showCityDialog call below gets the TextView.
                            City city = gson.fromJson(ja.getJSONObject(i).toString(), City.class);
                            list.add(city);
                        }
                        // A true state with an empty array is treated as a failure, and no dialog
                        // opens.
                        if (list.size() == 0) {
                            showToast("未查询到城市信息，请重试");
                        } else {
                            showCityDialog(prove, city, country, type, list);
                        }
                    } else {
                        showToast(jo.getString("message"));
                    }
                } catch (JSONException e) {
                    showToast("数据返回异常");
                }
            }
        });
    }

    /**
     * The adapter receives the level to decide what each row shows; the click handler doesn't use
     * it.
     */
    private void showCityDialog(final TextView tvprov, final TextView tvcity, final TextView tvcountry, final int type, final List<City> list) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        ListView listView = new ListView(this);

        listView.setAdapter(new ListCityAdapter(this, list, type));
        builder.setView(listView);

        final Dialog dialog = builder.create();
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking any row writes province, city and district from that City at once.
                // Choosing a province therefore also sets the two lower views to that entry's
                // values.
                City city = list.get(position);
                tvprov.setText(city.getProv());
                tvcity.setText(city.getCity());
                tvcountry.setText(city.getDistrict());
                dialog.dismiss();
            }
        });
    }

    public void onAlbumClick() {

        // The item order matters: index 0 equals SELECT_PICTURE and index 1 equals SELECT_CAMER.
        final CharSequence[] items = {"相册", "相机"};

        // The chooser can't be dismissed without a choice, and the money dialog is already closed
        // at this point.
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this).setCancelable(false).setTitle("选择图片来源").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == SELECT_PICTURE) {

                    // 使用Intent.ACTION_GET_CONTENT这个Action
                    // 打开系统图库
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*"); // 图片文件类型
                    // 取回被选中的图片
                    startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_PICTURE);
                } else {
                    // The camera writes the photo to filePath through the app's FileProvider; its
                    // result carries no picture Uri.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(PostActivity.this,
                            "tech.caldania.fortunetelling.fileProvider", new File(filePath)));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, SELECT_CAMER);
                }


            }
        });

        dialog.create().show();

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any non-OK result, such as a cancelled pick, reopens the money dialog so the user
            // can try again.
            if (resultCode == RESULT_OK) {
                // The album's pick comes from data.getData(), the camera's photo from filePath.
                Uri uri = requestCode == SELECT_CAMER ? Uri.fromFile(new File(filePath)) : data.getData();
                ContentResolver cr = this.getContentResolver();
                // 将图片转换为Bitmap,为防止OOM错误，需要将图片进行压缩
                try {
                    // The previous pick is recycled first to free its memory before the next one
                    // is decoded.
                    if (bmp != null) {// 如果不释放的话，不断取图片，将会内存不够
                        bmp.recycle();
                    }
                    // A decode that fails leaves bmp null; the worker thread then throws on
                    // getWidth and reports it through its error path.
                    InputStream is = cr.openInputStream(uri);
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                System.out.println("the bmp toString: " + bmp);
                // Scaling and saving run off the main thread, and each step that touches views
                // returns to it through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        int w = 300, h = 0;
                        try {
                            // The height keeps the aspect ratio at a width of 300 px; for example,
                            // 1200 x 1600 gives 300 / 1200 * 1600 = 400.
                            h = (int) ((float) w / bmp.getWidth() * bmp.getHeight());
                            bmp = BitmapUtil.scaleImageTo(bmp, w, h);

                        } catch (final Exception e) {
                            final int wCopy = w, hCopy = h;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("图片压缩(" + wCopy + "," + hCopy + ")异常：" + e.getMessage());
                                    // A failed scale shows the width and height it tried and
                                    // returns to the money dialog without saving.
                                    showMoneyDialog();
                                }
                            });
                            return;
                        }
                        // Writes the scaled copy over filePath at quality 60, replacing any camera
                        // photo stored there, before the preview reads that file.
                        BitmapUtil.saveBitmap(bmp, filePath, 60);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPayPicDialog();
                            }
                        });
                        super.run();
                    }
                }.start();

            } else {
                Toast.makeText(this, "请正确选择支付凭证", Toast.LENGTH_SHORT).show();
                showMoneyDialog();
            }
        } catch (Exception e1) {
            Toast.makeText(this, "选择图片失败，请重新提交订单并正确选择支付凭证", Toast.LENGTH_SHORT).show();
        }

    }
}
