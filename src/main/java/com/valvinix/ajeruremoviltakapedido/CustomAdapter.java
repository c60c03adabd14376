/*
 * Feeds a list of strings to an Android list view and narrows it with a case-insensitive substring
 * filter. cadenas is what the view shows, while mStringFilterList keeps the list passed in and is
 * what every filter pass searches, so narrowing never loses entries. publishResults swaps cadenas
 * for the result and refreshes the view; a null or empty constraint restores the full list.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter implements Filterable {
    private Activity context;
    private ArrayList<String> mStringFilterList = new ArrayList<>();
    private ValueFilter valueFilter;
    private LayoutInflater inflater;
    private ArrayList<String> cadenas = new ArrayList<String>();

    public CustomAdapter(Activity context, ArrayList<String> cadenas ) {
        super();
        this.context = context;
        this.cadenas = cadenas;
        // The same list object as cadenas, not a copy, until the first filter result replaces
        // cadenas.
        mStringFilterList = cadenas;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front; the returned reference is not needed here.
        getFilter();

    }

    @Override
    public int getCount() {
        return cadenas.size();
    }

    @Override
    public String getItem(int position) {

        return cadenas.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    public class ViewHolder {
        TextView tname;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View v = convertView;
        // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row is
        // inflated.
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.activity_vacio, null);

            holder.tname = v.findViewById(R.id.textView1);

            v.setTag(holder);
        }else {
            holder = (ViewHolder) v.getTag();
        }

        holder.tname.setText("" + cadenas.get(position));

        return v;
    }

    @Override
    public android.widget.Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new CustomAdapter.ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<String> filterList = new ArrayList<>();
                for (int i = 0; i < mStringFilterList.size(); i++) {
                    // Both sides are uppercased, so ana matches MARIANA.
                    if ((mStringFilterList.get(i).toUpperCase()).contains(constraint.toString().toUpperCase())) {
                        filterList.add(mStringFilterList.get(i));
                    }
                }

                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list replaces the shown list, and mStringFilterList is left untouched.
            cadenas = (ArrayList<String>) results.values;
            notifyDataSetChanged();

        }
    }
}
