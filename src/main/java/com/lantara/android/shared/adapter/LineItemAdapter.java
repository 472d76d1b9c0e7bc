/*
 * Binds each LineItem's key and value into the two text views of a list row. A row is inflated
 * only when the list has none to recycle, and the row's two text views are cached in a ViewHolder
 * stored as the view's tag.
 */
package com.lantara.android.shared.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LineItem;

import java.util.List;

public class LineItemAdapter extends ArrayAdapter<LineItem> {

  public LineItemAdapter(Context context, List<LineItem> lineItems) {
    super(context, R.layout.list_item_line_item, lineItems);
  }

  /**
   * Holds the two looked-up text views so a recycled row can skip findViewById; a recycled row's
   * tag is always the holder set when getView inflated it.
   */
  public static class ViewHolder {
    private TextView key;
    private TextView value;
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    LineItem item = getItem(position);
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_line_item, parent, false);
      holder.key = convertView.findViewById(R.id.line_item_textview_label);
      holder.value = convertView.findViewById(R.id.line_item_textview_value);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    if (item != null) {
      holder.key.setText(item.getKey());
      holder.value.setText(item.getValue());
    }
    return convertView;
  }
}
