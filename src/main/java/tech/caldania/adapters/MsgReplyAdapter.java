/*
 * Adapts a JSON array of replies to rows showing nickname, formatted time and content text,
 * recycling rows through a tagged view holder.
 */
package tech.caldania.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galronor.tools.ActivityUtils;
import com.galronor.tools.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.caldania.fortunetelling.R;

public class MsgReplyAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray ja;

    public MsgReplyAdapter(Context context,JSONArray ja){
        this.mContext=context;
        this.ja = ja;
    }

    @Override
    public int getCount() {
        return ja.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = ja.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView==null){
            // Shares the item_msg layout with MsgAdapter but binds only three of its views; the
            // others keep what the layout defines.
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_msg,null,false);
            vh=new ViewHolder(convertView);
            convertView.setTag(vh);
        }else{
            vh=(ViewHolder)convertView.getTag();
        }
        JSONObject jo;
        try {
            jo=getItem(position);
            // Reads content where MsgAdapter reads msg, and shows the nickname without a mobile
            // number.
            vh.tv_nickname.setText(jo.getString("nickname"));
            vh.tv_date.setText(MathUtils.timeFormat(jo.getLong("time")));
            vh.tv_content.setText(jo.getString("content"));
        } catch (Exception e) {
        }
        // A missing key stops binding at that field; the row is returned with the rest left as
        // before.
        return convertView;
    }


    /**
     * Holds a row's views so they are looked up once per inflated row.
     */
    static class ViewHolder {
        TextView tv_nickname;
        TextView tv_content;
        TextView tv_date;
        ViewHolder(View view){
            tv_nickname= ActivityUtils.findViewById(view, R.id.tv_nickname);
            tv_content= ActivityUtils.findViewById(view, R.id.tv_content);
            tv_date= ActivityUtils.findViewById(view, R.id.tv_date);
        }
    }
}
