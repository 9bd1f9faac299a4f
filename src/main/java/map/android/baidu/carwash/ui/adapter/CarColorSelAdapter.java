/*
 * Adapts a list of ConfigInfo colour items for a list view, drawing each row from a reusable
 * layout with a ColorView swatch fed the item's value and a text view showing its name.
 */
package map.android.baidu.carwash.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import map.android.baidu.carwash.R;
import map.android.baidu.carwash.request.data.ConfigInfo;
import map.android.baidu.carwash.widgets.ColorView;

/**
 * The car colours of the config, one row each: a swatch of the colour's value and its name.
 */
public class CarColorSelAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<ConfigInfo.ItemColor> data = new ArrayList<ConfigInfo.ItemColor>();

    public CarColorSelAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /** A null list shows no rows. */
    public void setData(List<ConfigInfo.ItemColor> colors) {
        // The given list is held as is, not copied, so the caller's later changes show only after
        // another notifyDataSetChanged.
        data = colors == null ? new ArrayList<ConfigInfo.ItemColor>() : colors;
        notifyDataSetChanged();
    }

    public List<ConfigInfo.ItemColor> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it stands; both its views are set again below, so no
            // value from its previous item remains.
            convertView = inflater.inflate(R.layout.car_color_sel_adapter, parent, false);
        }
        ConfigInfo.ItemColor item = data.get(position);
        ((ColorView) convertView.findViewById(R.id.color_item_swatch)).setColor(item.value);
        ((TextView) convertView.findViewById(R.id.color_item_name)).setText(item.name);
        return convertView;
    }
}
