/*
 * Shows one fortune-telling order, passed as JSON in the "data" extra, and lets the user act on
 * it. initViews fills the screen from that JSON: category, sex, names, birth times, places, the
 * reply thread and a payment proof image loaded by URL. The owner of an unsolved order can pick a
 * payment picture from the album or the camera. onActivityResult decodes it, a worker thread
 * scales it and saves it to filePath, and showPayPicDialog uploads that file and binds the
 * returned image URL to the order. Other actions post a reply, download and share a document for
 * the order, share a snapshot of the screen, or enlarge the proof image. All of them read the
 * order from jo and use the loading dialog, so initViews must have run in onCreate before any
 * click arrives.
 */
package tech.caldania.fortunetelling;

import android.app.AlertDialog;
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
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galronor.request.HTTPRequest;
import com.galronor.request.onFileDownloadListener;
import com.galronor.request.onRequestOverListener;
import com.galronor.tools.ActivityUtils;
import com.galronor.tools.BitmapUtil;
import com.galronor.tools.MathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import tech.caldania.constant.Constant;
import tech.caldania.model.User;

public class DetailActivity extends AppCompatActivity {

    private TextView tv_title = null;
    /**
     * Overwritten in initViews with the category id from the order JSON. Category 5 switches to
     * the two-person layout without a sex row, and category 6 switches to the question layout with
     * follow-ups.
     */
    private int category = 7;
    /**
     * Read from the "price" extra in initViews, and keeps 0.0 when that extra is absent.
     */
    private double price = 0.0;
    /**
     * The order parsed from the "data" extra. Several callbacks declare a local jo for a server
     * response that hides this field, so inside them the order is reached as
     * DetailActivity.this.jo.
     */
    private JSONObject jo = null;
    /**
     * Created in initViews. Each network action shows it before the request and dismisses it in
     * the response callback.
     */
    private ProgressDialog loading = null;
    private ImageView ic_thumb;
    /**
     * The picked payment picture. The worker thread in onActivityResult replaces it with the
     * scaled copy, which the thumbnail and the confirm dialog then display.
     */
    private Bitmap bmp;
    private TextView tv_image_tip = null;
    private View layout_pay;
    private TextView tv_sex = null;
    /**
     * Fixed once per activity instance from the cache folder and the current millis. The camera
     * writes here, the scaled image is saved here and the upload reads from here, so each new pick
     * overwrites the same file.
     */
    private String filePath = Constant.getCacheFolder() + System.currentTimeMillis() + "_pay.png";
    /**
     * These codes double as item indexes in the source dialog, where 0 is the album and 1 is the
     * camera. That is why onClick compares the item directly against SELECT_PICTURE.
     */
    private int SELECT_PICTURE = 0;
    private int SELECT_CAMER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Translucent status and navigation bars are only available from API 19, so older devices
        // keep the default bars.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // A missing extra or JSON key is only logged here. The screen stays open with whatever
        // views were filled before the failing key.
        try {
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // The back icon just closes the screen.
        ActivityUtils.findViewById(this, R.id.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 选择图片
     */
    public void onAlbumClick() {
        // The order of these items matters: index 0 must stay the album (SELECT_PICTURE), and any
        // other index is treated as the camera.
        final CharSequence[] items = { "相册", "相机" };
        // Not cancelable, so the dialog closes only when one of the two sources is chosen.
        AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false)
                .setTitle("选择图片来源").setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // 这里item是根据选择的方式，
                        if (item == SELECT_PICTURE) {
                            // CATEGORY_OPENABLE asks only for content that can be opened as a
                            // stream, which onActivityResult needs for openInputStream.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, "选择图片"),
                                    SELECT_PICTURE);
                        } else {
                            // The camera writes the photo to filePath through the app's
                            // FileProvider; its result carries no picture Uri.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The authority must match the FileProvider declared for the app, or
                            // getUriForFile throws.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(DetailActivity.this,
                                    "tech.caldania.fortunetelling.fileProvider", new File(filePath)));
                            // Lets the camera app write into the content Uri it receives.
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivityForResult(intent, SELECT_CAMER);
                        }
                    }
                }).create();
        dlg.show();
    }

    /**
     * Posts to the UI thread, so worker threads and network callbacks can call it.
     */
    public void showToast(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 选择图片返回结果
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The album's pick comes from data.getData(), the camera's photo from filePath. A
            // null Intent from the album throws here and falls into the outer catch, which shows
            // the retry toast.
            if (resultCode == RESULT_OK) {
                // The camera result is read back through a file Uri to the app's own file. The
                // content Uri is only needed for the other app to write to it.
                Uri currImageURI = requestCode == SELECT_CAMER ? Uri.fromFile(new File(filePath)) : data.getData();
                ContentResolver cr = getContentResolver();
                try {
                    // If the stream cannot be decoded, decodeStream returns null. bmp.getWidth in
                    // the worker then throws, and the user sees the compression toast with size
                    // (300,0).
                    InputStream is = cr.openInputStream(currImageURI);
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("异常", "转换图片异常");
                    return;
                }

                System.out.println("the bmp toString: "+bmp);
                // Scaling and writing the file run off the UI thread. Only the view updates are
                // posted back.
                new Thread(){
                    @Override
                    public void run() {
                        // The width is fixed at 300 and the height keeps the aspect ratio. For
                        // example, 1200x900 gives rate 0.25 and height 225.
                        int w = 300;
                        int h = 0;
                        try {
                            float rate = (float)w/bmp.getWidth();
                            h = (int)(bmp.getHeight()*rate);
                            Bitmap img = BitmapUtil.scaleImageTo(bmp,w,h);
                            // When scaleImageTo returns null, the unscaled picture is kept and
                            // saved.
                            if(img!=null){
                                bmp = img;
                            }
                            // Saves at quality 60 over filePath, replacing any camera original, so
                            // the upload sends this scaled file.
                            BitmapUtil.saveBitmap(bmp,filePath,60);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ic_thumb.setImageBitmap(bmp);
                                    showPayPicDialog();
                                }
                            });
                        }
                        catch(final Exception e){
                            // Copied into final locals for the inner Runnable. h is still 0 if the
                            // failure happened before the height was computed.
                            final int wCopy = w;
                            final int hCopy = h;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("图片压缩("+wCopy+","+hCopy+")异常："+e.getMessage());
                                }
                            });
                            e.printStackTrace();
                        }
                        super.run();
                    }
                }.start();



            } else {
                // Reached when the user backs out of the chooser or the camera.
                Toast.makeText(this, "请正确选择支付凭证", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "选择图片失败，请重新提交订单并正确选择支付凭证",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示支付图片详情确认弹框
     */
    private void showPayPicDialog(){
        // Confirm dialog showing the scaled picture before it is sent.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_pay_pic,null,false);
        android.support.v7.app.AlertDialog.Builder dialog=new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setView(view);
        ImageView ic_pay_pic = (ImageView) view.findViewById(R.id.ic_pay_pic);
        ic_pay_pic.setImageBitmap(bmp);
        final android.support.v7.app.AlertDialog alertDialog=dialog.create();
        // Not cancelable, so it closes only through ic_close or a successful bind.
        alertDialog.setCancelable(false);
        alertDialog.show();

        ActivityUtils.findViewById(view, R.id.tv_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //上传图片
                loading.show();
                // This is a two-step chain. The file upload answers with the stored image URL in
                // "message", and that URL is then bound to the order, identified by its time and
                // the current uid.
                HTTPRequest.uploadFile(DetailActivity.this, Constant.URL.URL_UPLOAD, filePath, new onRequestOverListener() {
                    @Override
                    public void onRequestOver(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            if(jo.getBoolean("state")){
                                Bundle bundle = new Bundle();
                                // The outer jo is the order, while the local jo here is the upload
                                // response.
                                bundle.putString("ordertime",""+DetailActivity.this.jo.getString("time"));
                                bundle.putString("uid",""+Constant.getUid(DetailActivity.this));
                                bundle.putString("imageUrl",""+jo.getString("message"));
                                HTTPRequest.POST(DetailActivity.this, Constant.URL.URL_POST_ORDER_BIND, bundle, new onRequestOverListener() {
                                    @Override
                                    public void onRequestOver(String result) {
                                        Log.e("URL_POST_ORDER_BIND","data="+result);
                                        // Dismissed whatever the bind returns. The confirm dialog
                                        // stays open on failure so the user can press OK again.
                                        loading.dismiss();
                                        try{
                                            JSONObject jo = new JSONObject(result);
                                            showToast(jo.getString("message"));
                                            if(jo.getBoolean("state")){
                                                alertDialog.dismiss();
                                            }
                                        }catch(Exception ex){
                                            showToast("数据返回异常");
                                        }
                                    }
                                });
                            }
                            else{
                                // The upload was rejected, and the server's message is shown as
                                // is.
                                loading.dismiss();
                                showToast(jo.getString("message"));
                            }
                        } catch (Exception ex) {
                            loading.dismiss();
                            showToast("数据返回异常");
                        }
                    }
                });

            }
        });
        ActivityUtils.findViewById(view, R.id.ic_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * 点击分享时方法
     * @param v
     */
    public void onShareClick(View v) {
        try {
            // Drawing caches are built here on the UI thread so the worker can read the finished
            // cache of the root layout.
            final RelativeLayout view = (RelativeLayout) findViewById(R.id.activity_main);
            for (int i = 0; i < view.getChildCount(); i++) {
                view.getChildAt(i).buildDrawingCache();
            }
            view.buildDrawingCache();

            new Thread() {
                @Override
                public void run() {
                    // 获得图像
                    final Bitmap bmp = view.getDrawingCache();
                    // A fixed name, so each share overwrites the previous snapshot.
                    final String filePath = Constant.getCacheFolder() + "/分享预测详情.png";
                    BitmapUtil.saveBitmap(bmp, filePath);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            File file = new File(filePath);
                            // If saving failed and left the file missing or empty, no chooser
                            // opens.
                            if (!file.exists() || file.length() == 0)
                                return;
                            Uri imageUri = Uri.fromFile(new File(filePath));
                            Intent shareIntent = new Intent();// 实例化Intent对象
                            shareIntent.setAction(Intent.ACTION_SEND);// 设置Intent Action属性
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);// 添加分享内容
                            shareIntent.setType("image/*");// 设置分享内容的类型
                            startActivity(Intent.createChooser(shareIntent, "分享到"));// 设置分享列表的标题，并启动分享列表

                        }
                    });
                    super.run();
                }
            }.start();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills every view from the order JSON. Any missing key throws JSONException up to onCreate,
     * which stops filling at that point.
     */
    private void initViews() throws JSONException{
        User user = Constant.getMe(this);
        loading = new ProgressDialog(this);
        loading.setMessage("正在提交..");
        ic_thumb = ActivityUtils.findViewById(this, R.id.ic_thumb);
        //设置参数
        jo = new JSONObject(getIntent().getStringExtra("data"));
        // Category 5 and 6 values steer the labels, rows and buttons below.
        category = jo.getJSONObject("category").getInt("id");
        price = getIntent().getDoubleExtra("price",price);
        tv_title = ActivityUtils.findViewById(this, R.id.tv_title);
        layout_pay = ActivityUtils.findViewById(this, R.id.layout_pay);
        tv_title.setText(jo.getJSONObject("category").getString("name"));
        tv_sex = ActivityUtils.findViewById(this, R.id.tv_sex);
        // The value "1" shows the female label, and any other value shows the male label.
        if(jo.getJSONObject("data").getString("sex").equalsIgnoreCase("1"))
        {
            tv_sex.setText("女");
        }
        else
        {
            tv_sex.setText("男");
        }

        //上传按钮
        if(jo.getJSONObject("user").getInt("id") == Constant.getUid(this) && !jo.getBoolean("solved")){
            findViewById(R.id.tv_upload_pay_pic).setVisibility(View.VISIBLE);
            ActivityUtils.findViewById(this, R.id.tv_upload_pay_pic, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAlbumClick();
                }
            });
        }
        else{
            findViewById(R.id.tv_upload_pay_pic).setVisibility(View.GONE);
        }

        TextView tv_nickname = ActivityUtils.findViewById(this, R.id.tv_nickname);
        String nickname = jo.getJSONObject("data").getString("name");
        // Two-person orders store names as "first,second". The first name is labelled as the male
        // party and the second as the female party.
        if(nickname.contains(",") || category == 5){
            //双人
            tv_nickname.setText("男方："+nickname.split(",")[0]+"    " +
                    "女方："+nickname.split(",")[1]);
        }
        else{
            //单人
            tv_nickname.setText(nickname);
        }

        TextView tv_time = ActivityUtils.findViewById(this, R.id.tv_time);
        String time = jo.getJSONObject("data").getString("birthday");
        // Category 5 orders have no single sex, so that row is hidden.
        if(category == 5) {
            findViewById(R.id.layout_sex).setVisibility(View.GONE);
        }
        // Birthdays are numeric timestamps. Two-person orders hold a comma-separated pair
        // formatted the same way, one per line.
        if(!time.contains(",")){
            //单人
            tv_time.setText(MathUtils.timeFormatToMinute(Long.parseLong(time)));
        }
        else{
            //双人
            tv_time.setText("男方："+
                    MathUtils.timeFormatToMinute(Long.parseLong(time.split(",")[0]))+"  \n" +
                    "女方："+MathUtils.timeFormatToMinute(Long.parseLong(time.split(",")[1])));
        }

        //提问者结果、解答、
        TextView tv_tip_result = ActivityUtils.findViewById(this, R.id.tv_tip_result);
        // Category 6 is a question, so the result heading is relabelled as the prediction process.
        if(category == 6){
            tv_tip_result.setText("预测过程：");
        }

        TextView tv_place = ActivityUtils.findViewById(this, R.id.tv_place);
        // The key is spelled "provience" in the order data.
        String place = jo.getJSONObject("data").getString("provience");
        String prov = jo.getJSONObject("data").getString("provience");
        String city = jo.getJSONObject("data").getString("city");
        String district = jo.getJSONObject("data").getString("district");
        // A comma in the province marks two people. Each person's part is joined by index, adding
        // the city only when it differs from the province and the district only when it differs
        // from the city. For example, provinces "A,B", cities "A,C" and districts "D,C" give "AD"
        // for the first person and "BC" for the second.
        if(prov.split(",").length>1){
            String[] ps = prov.split(",");
            String[] cs = city.split(",");
            String[] ds = district.split(",");
            //双人
            //1、第一个人
            place = ps[0];
            if(!ps[0].equalsIgnoreCase(cs[0])){
                place += cs[0];
            }
            if(!cs[0].equalsIgnoreCase(ds[0])){
                place += ds[0];
            }
            //2、第二个人
            place = "男方："+place+
                    "  \n女方："+ps[1];
            if(!ps[1].equalsIgnoreCase(cs[1])){
                place += cs[1];
            }
            if(!cs[1].equalsIgnoreCase(ds[1])){
                place += ds[1];
            }
        }
        else{
            //单人
            //1、推测默认情况
            if(!place.equalsIgnoreCase(jo.getJSONObject("data").getString("city"))){
                place += jo.getJSONObject("data").getString("city");
            }
            // For one person, the district is compared with the city, not the province, so a
            // district equal to the city is left out.
            if(!jo.getJSONObject("data").getString("district").equalsIgnoreCase(jo.getJSONObject("data").getString("city"))){
                place += jo.getJSONObject("data").getString("district");
            }
        }
        tv_place.setText(place);

        TextView tv_content = ActivityUtils.findViewById(this, R.id.tv_content);
        // With no replies a waiting notice is shown, and category 6 prefixes it with the original
        // question.
        if(jo.getJSONArray("replies").length() == 0){
            String content = "（还未解决，请等待，我们将在最多48小时内为您解答）";
            if(category == 6){
                content = "【提问】"+jo.getString("content")+"\n"+content;
            }
            tv_content.setText(content);
        }
        else{
            String content = "";
            if(category == 6){
                content = "【提问】"+jo.getString("content")+"\n";
            }
            // Replies are listed in array order. A reply whose uid equals the logged-in user is
            // tagged as a follow-up, any other as an answer, and each ends with its formatted
            // time.
            for(int i=0;i<jo.getJSONArray("replies").length();i++){
                JSONObject reply = jo.getJSONArray("replies").getJSONObject(i);
                if(user!=null && user.getId() == reply.getInt("uid")){
                    content += "【追问】"+reply.getString("content")+"（"+
                            MathUtils.timeFormat(reply.getLong("time"))+"）\n";
                }
                else {
                    content += "【回答】"+reply.getString("content")+"（"+
                            MathUtils.timeFormat(reply.getLong("time"))+"）\n";
                }
            }
            tv_content.setText(content);
        }

        //支付按钮
        layout_pay.setVisibility(View.GONE);
        // The menu is hidden by default. It shows for a logged-in user of type 1, or for any other
        // logged-in user in category 6 with the document button hidden and the answer button
        // relabelled for follow-ups.
        final View v = ActivityUtils.findViewById(this, R.id.layout_menu);
        v.setVisibility(View.GONE);

        if(user==null){
            v.setVisibility(View.GONE);
        }
        else if(user.getType() == 1){
            v.setVisibility(View.VISIBLE);
        }
        else if(category==6){
            v.setVisibility(View.VISIBLE);
            View btnDoc = ActivityUtils.findViewById(DetailActivity.this,R.id.btnDoc);
            btnDoc.setVisibility(View.GONE);
            Button btnAnswer = ActivityUtils.findViewById(DetailActivity.this,R.id.btnAnswer);
            // onAnswerClick compares against this exact text to choose its hint.
            btnAnswer.setText("追问");
        }
        layout_pay.setVisibility(View.VISIBLE);

        String url = jo.getString("image");
        // An image value of 8 characters or fewer is treated as having no proof image.
        if(url.length()>8){
            tv_image_tip = ActivityUtils.findViewById(this, R.id.tv_image_tip);
            // The listener swaps between the tip text and the thumbnail as loading progresses.
            ImageLoader.getInstance().displayImage(url, ic_thumb, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    tv_image_tip.setText("加载中...");
                    ic_thumb.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure both the thumbnail and the tip are hidden.
                    tv_image_tip.setText("加载凭证失败");
                    ic_thumb.setVisibility(View.GONE);
                    tv_image_tip.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    tv_image_tip.setText("");
                    ic_thumb.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
        else{
            tv_image_tip = ActivityUtils.findViewById(this, R.id.tv_image_tip);
            tv_image_tip.setText("加载凭证失败");
            ic_thumb.setVisibility(View.GONE);
        }
    }

    /**
     * Draft reply text. It is saved whenever the answer dialog closes and restored the next time
     * the dialog opens.
     */
    private String input = "";

    public void onAnswerClick(View view){
        final View v = LayoutInflater
                .from(this)
                .inflate(R.layout.dialog_answer, null,false);
        final EditText et_input = ActivityUtils.findViewById(v,R.id.et_input);
        et_input.setText(input);
        // The button's text, set in initViews for category 6, decides the hint.
        if(((Button)view).getText().toString().equalsIgnoreCase("追问")){
            et_input.setHint("请输入追问内容");
        }

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(v).create();
        dialog.show();
        // Saves the draft on every dismissal, including cancel and a too-short submit that is
        // later cancelled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                input = et_input.getText().toString();
            }
        });
        ActivityUtils.findViewById(v, R.id.btnCancle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ActivityUtils.findViewById(v, R.id.btnSubmit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                input = et_input.getText().toString();
                // Replies shorter than 10 characters are refused, and the dialog stays open.
                if(input.length()<10){
                    Toast.makeText(DetailActivity.this,"请多输入一点内容",Toast.LENGTH_SHORT).show();
                }
                else{
                    dialog.dismiss();
                    final User user = Constant.getMe(DetailActivity.this);
                    // Without a logged-in user, the reply is not sent and MainActivity opens with
                    // a "from" marker.
                    if(user == null){
                        Intent it = new Intent(DetailActivity.this,MainActivity.class);
                        it.putExtra("from","onAnswerClick:DetailActivity");
                        startActivity(it);
                        Toast.makeText(DetailActivity.this,"请先登录",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Bundle bundle = new Bundle();
                        try {
                            // If the order id cannot be read, the request is still sent without
                            // "order".
                            bundle.putString("order", "" + jo.getInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        bundle.putString("uid", "" + user.getId());
                        bundle.putString("content", input);
                        loading.show();
                        HTTPRequest.POST(DetailActivity.this, Constant.URL.URL_REPLY, bundle, new onRequestOverListener() {
                            @Override
                            public void onRequestOver(String result) {
                                loading.dismiss();
                                try {
                                    JSONObject jo = new JSONObject(result);
                                    Toast.makeText(DetailActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                    if(jo.getBoolean("state")){
                                        // A successful reply closes the screen.
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the order's document. On success, "message" holds the file URL handed to
     * download.
     */
    public void onDocClick(View view){
        Bundle bundle = new Bundle();
        try {
            bundle.putString("orderid", "" + jo.getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loading.show();
        HTTPRequest.GET(this, Constant.URL.URL_DOC, bundle, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                loading.dismiss();
                try {
                    JSONObject jo = new JSONObject(result);
                    if(jo.getBoolean("state")){
                        download(DetailActivity.this,jo.getString("message"));
                    }else{
                        Toast.makeText(DetailActivity.this,jo.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes the cache path a directory: it deletes a plain file with that name and creates the
     * folders if they are missing.
     */
    private void download(final Context context, String url){
        final String path = Constant.getCacheFolder();
        //创建缓存目录
        File file = new File(path);
        if(file.isFile()){
            Log.e("delete file","" + file.delete());
        }
        if(!file.exists()){
            Log.e("make folder","" + file.mkdirs());
        }

        //下载进度
        final View viewProgressBar = View.inflate(context,R.layout.progressbar,null);
        final ProgressBar progressBar = ActivityUtils.findViewById(viewProgressBar, R.id.progressBar);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setView(viewProgressBar);
        builder.setMessage("下载进度0%");
        builder.setTitle("正在下载...");
        builder.setCancelable(false);
        // The progress dialog cannot be cancelled and is closed only in onDownloadOver.
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();

        //开始下载
        HTTPRequest.fileDownload(url, path, false, new onFileDownloadListener() {
            @Override
            public void onDownloadOver(String result) {
                // result is the local path of the downloaded file, which is shared with any app
                // that accepts a file of any type.
                File file=new File(result);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                share.setType("*/*");//此处可发送多种文件
                startActivity(Intent.createChooser(share, "Share"));
                dialog.dismiss();
            }

            @Override
            public void onDownloading(int max, int progress) {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                // For example, progress 512 of max 2048 gives 25.0, shown after halfUp rounding.
                double percent = 100.0*((double)progress/max);
                dialog.setMessage("下载进度"+ MathUtils.halfUp(percent)+"%");
            }
        });
    }


    /**
     * 打开大图弹出框
     * @param view
     */
    public void onThumbClick(View view){
        // The dialog opens first, and the full image is filled in asynchronously from the order's
        // "image" URL. The listener leaves each loading stage without any action.
        View dialog_image = View.inflate(this,R.layout.dialog_image,null);
        ImageView imageView = ActivityUtils.findViewById(dialog_image,R.id.ic_image);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialog_image);
        builder.create().show();
        String url = null;
        try {
            url = jo.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
}
