/*
 * Adapts a JSON array of messages to rows showing the sender's nickname with mobile number, the
 * formatted time, the message text and a badge shown only for solved messages. Rows are recycled
 * through a tagged view holder.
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

public class MsgAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray ja;

    public MsgAdapter(Context context,JSONArray ja){
        this.mContext=context;
        this.ja = ja;
    }

    @Override
    public int getCount() {
        // Reads the array's length on each call, so the row count follows the array it was given.
        return ja.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Stays null when the position holds no JSON object; getView's try then catches the
        // resulting failure.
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
        // A new row gets its holder stored as the tag; a recycled row reuses the holder and skips
        // the lookups.
        if(convertView==null){
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_msg,null,false);
            vh=new ViewHolder(convertView);
            convertView.setTag(vh);
        }else{
            vh=(ViewHolder)convertView.getTag();
        }
        JSONObject jo;
        try {
            jo=getItem(position);
            // Nickname and mobile are joined with full-width parentheses.
            vh.tv_nickname.setText(jo.getString("nickname")+"（"+jo.getString("mobile")+"）");
            vh.tv_date.setText(MathUtils.timeFormat(jo.getLong("time")));
            vh.tv_content.setText(jo.getString("msg"));
            // The badge is set either way because a recycled row may come from a solved message.
            if(jo.getBoolean("solved")){
                vh.tv_solved.setVisibility(View.VISIBLE);
            }else{
                vh.tv_solved.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        // A missing key stops binding at that field; the row is returned with the rest left as
        // before.
        return convertView;
    }


    static class ViewHolder {
        TextView tv_solved;
        TextView tv_nickname;
        TextView tv_content;
        TextView tv_date;
        ViewHolder(View view){
            tv_solved= ActivityUtils.findViewById(view, R.id.tv_solved);
            tv_nickname= ActivityUtils.findViewById(view, R.id.tv_nickname);
            tv_content= ActivityUtils.findViewById(view, R.id.tv_content);
            tv_date= ActivityUtils.findViewById(view, R.id.tv_date);
        }
    }
}
