/*
 * Shows one list of City rows as plain one-line items; the constructor's type picks which of the
 * three place fields each row shows.
 */
package tech.caldania.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tech.caldania.model.City;

/**
 * Place rows for the picker: type 0 shows the province, 1 the city, 2 the district.
 */
public class ListCityAdapter extends BaseAdapter {

    private Context mContext;
    private List<City> list;
    /**
     * type is fixed at construction, so switching level needs a new adapter.
     */
    private int type;

    public ListCityAdapter(Context context, List<City> list, int type) {
        this.mContext = context;
        this.list = list;
        this.type = type;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public City getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform simple_list_item_1 layout has a single TextView, text1.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        City city = getItem(position);
        // Province is the default, so any type other than 1 or 2 shows it.
        String text = city.getProv();
        if (type == 1)
            text = city.getCity();
        else if (type == 2)
            text = city.getDistrict();
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
        return convertView;
    }
}
