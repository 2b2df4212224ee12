/*
 * Renders CIMenuItems as rows of the navigation drawer list. Each row is inflated from
 * navigation_item_layout and filled with the item's icon and display name, with the name set in
 * the Futura typeface from Style.
 */
package com.dorrebex.hawthorncallit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrebex.hawthorncallit.ui.Style;

import java.util.ArrayList;

public class NavigationDrawerFragmentListAdapter extends ArrayAdapter<CIMenuItem> {
    private final Context context;
    private final ArrayList<CIMenuItem> menuItems;

    public NavigationDrawerFragmentListAdapter(Context context, ArrayList<CIMenuItem> menuItems) {
        super(context, R.layout.navigation_item_layout, menuItems);

        this.context = context;
        this.menuItems = menuItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The same list was handed to super, so this index matches the adapter's own item at that
        // position.
        CIMenuItem item = this.menuItems.get(position);

        // convertView is not reused, so every call inflates a new row; attachToRoot is false, so
        // parent only supplies layout parameters.
        View rowView = inflater.inflate(R.layout.navigation_item_layout, parent, false);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.navigation_item_layout_image_view);
        imageView.setImageDrawable(item.imageDrawable(context));

        TextView textView = (TextView) rowView.findViewById(R.id.navigation_item_layout_text_view);
        textView.setText(item.displayName());
        textView.setTypeface(Style.futuraTypeface(this.context));

        return rowView;
    }
}
