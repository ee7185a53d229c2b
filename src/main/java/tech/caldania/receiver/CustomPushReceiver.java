/*
 * Handles push text messages from the push library; the other callbacks are empty. The message
 * title picks the case: "article" expects comma-separated content of link, title and optional
 * cover, appends the current user's id as the fuid parameter, notifies with an intent for the
 * in-app browser and stores the article. "message" notifies with an intent for the messages
 * screen, and any other title is ignored.
 */
package tech.caldania.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galronor.browser.BrowserActivity;
import com.galronor.database.DBFarmer;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import tech.caldania.constant.Constant;
import tech.caldania.fortunetelling.MsgsActivity;
import tech.caldania.fortunetelling.R;
import tech.caldania.model.Article;
import tech.caldania.model.User;

public class CustomPushReceiver extends XGPushBaseReceiver {
    private final String TAG = "CustomPushReceiver";

    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        String content = xgPushTextMessage.getContent();
        String title = xgPushTextMessage.getTitle();
        // Compared without regard to case, so "Article" and "ARTICLE" also match.
        if(title.equalsIgnoreCase("article")){
            // Example: "page?id=3,Hello,cover.png" with user id 7 gives link "page?id=3&fuid=7",
            // title "Hello" and cover "cover.png"; with no saved user the id is -1. split drops
            // trailing empty parts, so "page," yields one part.
            String[] args = content.split(",");
            // At least a link and a title are needed; content without a comma is dropped with no
            // notification.
            if(args.length > 1){
                User user = Constant.getMe(context);
                int uid = -1;
                if(user != null)
                    uid = user.getId();
                // A link without a query string gets "?", and one that already has one gets "&",
                // so fuid is always added as an extra parameter.
                if(!args[0].contains("?"))
                    args[0] += "?";
                else
                    args[0] += "&";
                args[0] += "fuid="+uid;
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("url",args[0]);
                // NEW_TASK is required to start an activity from a non-activity context such as
                // this receiver.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showDefaultNotification(context,"收到新文章",args[1],intent);
                //保存到数据库
                try {
                    Article article = new Article();
                    article.setTime(System.currentTimeMillis());
                    // The cover is optional: a push with only a link and a title has none.
                    article.setCover(args.length > 2 ? args[2] : null);//作为封面
                    // The stored content is the link including fuid, not the article text.
                    article.setContent(args[0]);//保存的是地址
                    article.setTitle(args[1]);
                    DBFarmer.saveForceInsert(context, article);
                } catch (Exception e) {
                    // A save failure is only shown as a toast; the notification has already been
                    // posted.
                    Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }else if(title.equalsIgnoreCase("message")){
            Intent intent = new Intent(context, MsgsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showDefaultNotification(context,"您的留言有新回复",content,intent);
        }

    }

    private void showDefaultNotification(Context mContext,String title,String content,Intent intent) {
        // Request code 1 with CANCEL_CURRENT cancels the earlier pending intent for the same
        // target activity, so only the latest notification's extras are used.
        PendingIntent pendingIntent= PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification noti = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent).build();
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2 makes each new notification replace the one before it.
        manager.notify(2, noti);
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }

}
