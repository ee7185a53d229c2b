/*
 * Backs a list view with Article rows showing the title, the time formatted to the second and a
 * cover loaded by Universal Image Loader. Each inflated row keeps its ViewHolder as its tag, so
 * the view lookups run once per row and recycled rows only rebind data.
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tech.caldania.fortunetelling.R;
import tech.caldania.model.Article;

/**
 * Rows of the article page: title, time and cover picture.
 */
public class ArticleAdapter extends BaseAdapter {

    private Context mContext;
    private List<Article> list;

    public ArticleAdapter(Context context, List<Article> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Article getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            // Inflating with a null parent discards the layout params of item_article's root.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_article, null, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        Article article = getItem(position);
        vh.tv_title.setText(article.getTitle());
        // time is treated as milliseconds since the epoch.
        vh.tv_time.setText(MathUtils.timeFormat(article.getTime()));
        // Called on every bind, including recycled rows, so a reused view is pointed at the new
        // cover instead of keeping the old one.
        ImageLoader.getInstance().displayImage(article.getCover(), vh.ic_image);
        return convertView;
    }

    static class ViewHolder {
        TextView tv_title;
        TextView tv_time;
        ImageView ic_image;
        ViewHolder(View view) {
            tv_title = ActivityUtils.findViewById(view, R.id.tv_title);
            tv_time = ActivityUtils.findViewById(view, R.id.tv_time);
            ic_image = ActivityUtils.findViewById(view, R.id.ic_image);
        }
    }
}
