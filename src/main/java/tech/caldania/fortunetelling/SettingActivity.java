/*
 * Settings screen: a back icon closes it, and the public view handlers open the about and messages
 * screens, share an image, or log out. Sharing builds a PNG from the about icon into the cache
 * folder once, then shareSingleImage sends it through a system chooser; both methods build the
 * same file path and treat an empty file as absent. Logging out, after confirmation, writes an
 * empty value under "userinfo" and ends the process.
 */
package tech.caldania.fortunetelling;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.galronor.tools.ActivityUtils;
import com.galronor.tools.BitmapUtil;

import java.io.File;

import tech.caldania.constant.Constant;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        //修改状态栏颜色，4.4, 5.0及以上版本使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //透明导航栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        //后退
        ActivityUtils.findViewById(this, R.id.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 点击关于时触发的行为函数
     * @param view
     */
    public void onAboutClick(View view){
        startActivity(new Intent(this,AboutActivity.class));
    }

    /**
     * 点击分享时触发行为函数
     * @param view
     */
    public void onShareClick(View view){
        //生成
        try {
            // The share image is generated once from the about icon into the cache folder. Later
            // shares reuse the same file; an empty one left by a failed save is generated again.
            String shareImageName = Constant.getCacheFolder() + "share_v_20170831.png";
            File file = new File(shareImageName);
            Log.e("onShareClick","文件是否存在："+file.exists());

            // A zero-length file counts as missing, so it is rebuilt instead of shared.
            if(file.exists() && file.length() != 0){//存在就分享
                shareSingleImage();
            }else{//不存在就生成
                // Removes an empty leftover; when no file exists, delete just returns false.
                file.delete();
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_about);
                // decodeResource returns null when the resource can't be decoded; the width check
                // also rejects an empty bitmap before it is saved.
                if(bmp == null || bmp.getWidth() == 0){
                    Toast.makeText(this,"生成bitmap失败",Toast.LENGTH_SHORT).show();
                    return;
                }
                BitmapUtil.saveBitmap(bmp,shareImageName);
                // shareSingleImage checks the file again, so a save that wrote nothing ends in the
                // file-missing toast rather than an empty share.
                shareSingleImage();
            }
        }catch (Exception e){
            // Any exception in building the path, decoding or saving is only logged; the user sees
            // no message.
            Log.e("onShareClick",""+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * 点击留言时触发
     * @param view
     */
    public void onMsgClick(View view){
        startActivity(new Intent(this,MsgsActivity.class));
    }

    /**
     * The path built inside must stay identical to the one in onShareClick. When called from a
     * click handler on the UI thread, runOnUiThread runs the body at once.
     */
    public void shareSingleImage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String shareImageName = Constant.getCacheFolder() + "share_v_20170831.png";
                File file = new File(shareImageName);
                if(file.exists() && file.length() != 0) {
                    Uri imageUri = null;
                    // From Android 7.0 a file URI passed to another app throws, so a content URI
                    // is built through FileProvider; the authority string must match a provider
                    // declared for this app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(SettingActivity.this, "tech.caldania.fortunetelling.fileProvider", file);
                    } else
                        imageUri = Uri.fromFile(new File(shareImageName));
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);//传输图片或者文件 采用流的方式
                    // The wildcard image type lets any app that accepts images appear in the
                    // chooser.
                    shareIntent.setType("image/*");   //分享图片
                    startActivity(Intent.createChooser(shareIntent, "分享到"));
                }else{
                    Toast.makeText(SettingActivity.this,"文件不存在，分享失败",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onExitClick(View view){
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("退出系统后需要重新登录才可使用软件")
                .setPositiveButton("坚持退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes an empty string under "userinfo" before the process ends,
                        // matching the dialog's warning that a new login is needed.
                        Constant.save(SettingActivity.this,"userinfo","");
                        dialog.dismiss();
                        // Ends the whole process at once, not just this activity.
                        System.exit(0);
                    }
                }).setNegativeButton("我再想想", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }

}
