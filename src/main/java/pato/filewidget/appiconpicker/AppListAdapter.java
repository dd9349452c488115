/*
 * Supplies the rows of the app picker's list, each showing one App's icon and label. getView
 * inflates a row when none is recycled and stores a ViewHolder in the row's tag, so a reused row
 * skips the findViewById lookups. The adapter keeps the list it was built with; the activity
 * creates a new adapter for each filter change.
 */
package pato.filewidget.appiconpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pato.filewidget.R;

class AppListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<App> items;
    /**
     * Holds the holder of the row bound most recently; getView reassigns it on every call.
     */
    private ViewHolder vHolder;

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvLabel;
    }

	public AppListAdapter(Context context, ArrayList<App> items) {
		this.context = context;
		this.items = items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.app_list_item, null);

            vHolder = new ViewHolder();
            vHolder.ivIcon = (ImageView)v.findViewById(R.id.ivIcon);
            vHolder.tvLabel = (TextView)v.findViewById(R.id.tvLabel);
            v.setTag(vHolder);
        } else {
            vHolder = (ViewHolder)v.getTag();
        }

        // Clears the icon left by a recycled row, so a null App entry shows no stale icon,
        // although its label text stays as it was.
        if (vHolder.ivIcon.getDrawable() != null) {
            vHolder.ivIcon.setImageDrawable(null);
        }

        App app = items.get(position);
        if (app != null) {
            vHolder.tvLabel.setText(app.getLabel());
            vHolder.ivIcon.setImageDrawable(app.getIcon());
        }

		return v;
	}

	public int getCount() {
		return items.size();
	}

	public App getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Every row reports id 0; the activity selects rows by position, not by id.
	 */
	public long getItemId(int position) {
		return 0;
	}

}
