/*
 * Adapts a JSON array of history records to rows showing a category name, a data name, a solved or
 * unsolved progress icon and a date, reusing recycled rows through a tagged view holder.
 */
package tech.caldania.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.tools.ActivityUtils;
import com.galronor.tools.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.caldania.fortunetelling.R;

public class HistoryAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray ja;

    public HistoryAdapter(Context context,JSONArray ja){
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
        // Stays null when the index holds no JSON object; getView's try then catches the resulting
        // failure.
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row is inflated with no parent and its holder stored as the tag; a recycled row
        // reuses the holder and its already found views.
        if(convertView==null){
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_history,null,false);
            vh=new ViewHolder(convertView);
            convertView.setTag(vh);
        }else{
            vh=(ViewHolder)convertView.getTag();
        }
        JSONObject jo;
        try {
            jo=getItem(position);
            vh.tv_category.setText(jo.getJSONObject("category").getString("name"));
            vh.tv_username.setText(jo.getJSONObject("data").getString("name"));
            // Both branches set the icon because a recycled row may still show the previous item's
            // icon.
            if(jo.getBoolean("solved"))
                vh.imageView.setImageResource(R.mipmap.ic_progress3);
            else
                vh.imageView.setImageResource(R.mipmap.ic_progress2);
            // time is passed to timeFormat as a long, and only the text before the first space of
            // the result is shown.
            vh.tv_time.setText(MathUtils.timeFormat(jo.getLong("time")).split(" ")[0]);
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
        TextView tv_time;
        TextView tv_category;
        TextView tv_username;
        ImageView imageView;
        ViewHolder(View view){
            tv_time= ActivityUtils.findViewById(view, R.id.tv_time);
            tv_category= ActivityUtils.findViewById(view, R.id.tv_category);
            tv_username= ActivityUtils.findViewById(view, R.id.tv_username);
            imageView = ActivityUtils.findViewById(view,R.id.ic_progress);
        }
    }
}
