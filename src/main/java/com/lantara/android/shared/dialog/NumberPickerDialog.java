/*
 * Shows an AlertDialog listing each integer from min to max as a tappable item and passes the
 * tapped value to a Callback.
 */
package com.lantara.android.shared.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class NumberPickerDialog {

  /**
   * Builds labels for min through max inclusive, e.g. 3 and 5 give "3", "4", "5"; a min exactly
   * one above max gives an empty array.
   */
  private static String[] createItemsList(int minValue, int maxValue) {
    String[] items = new String[maxValue - minValue + 1];
    int i = 0;
    while (minValue <= maxValue) {
      items[i] = String.valueOf(minValue);
      minValue++;
      i++;
    }
    return items;
  }

  public static AlertDialog newInstance(Context context, String title, int min, int max, final Callback callback) {
    final String[] items = createItemsList(min, max);
    return new AlertDialog.Builder(context)
        .setTitle(title)
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // The tapped index is turned back into its number by parsing the label built above.
            callback.onSubmit(Integer.parseInt(items[i]));
          }
        }).create();
  }

  public interface Callback {
    void onSubmit(int value);
  }
}
