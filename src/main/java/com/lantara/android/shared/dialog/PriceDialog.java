/*
 * Lets the user enter a price as digits that are reformatted on each edit as an amount in the
 * given currency and held as an integer count of hundredths, optionally with an editable name.
 * Arguments from newInstance are read in onCreate and onCreateDialog. OK hands the name, the
 * current price and the callback tag to the host activity, which must implement Callback.
 */
package com.lantara.android.shared.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lantara.android.shared.R;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.TextUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Currency;

public class PriceDialog extends DialogFragment {

  private static final String TAG = LogUtils.makeLogTag(PriceDialog.class);

  public interface Callback {
    void onPriceSet(String name, int price, String tag);
  }

  private static final String EXTRA_NAME = "extra_name";
  private static final String EXTRA_PRICE = "extra_price";
  private static final String EXTRA_CALLBACKTAG = "callbackTag";
  private static final String EXTRA_CURRENCYCODE = "extra_currencyCode";
  private static final String EXTRA_ISTITLEEDITABLE = "extra_isTitleEditable";

  /**
   * Price in hundredths; it starts from the EXTRA_PRICE argument and is replaced by the text
   * watcher on each parsable edit, so OK returns the argument unchanged if nothing was typed.
   */
  private int mPrice;
  /**
   * Passed back unchanged in onPriceSet, letting the host tell several price dialogs apart.
   */
  private String mCallbackTag;
  private String mCurrencyCode;
  private Callback mCallback;
  private EditText mPriceView;
  private NumberFormat mNumberFormat;

  /**
   * price is in hundredths, e.g. 1250 for 12.50; currencyCode must be an ISO 4217 code, since
   * Currency.getInstance throws IllegalArgumentException for any other.
   */
  public static PriceDialog newInstance(String title, String name, int price, String currencyCode, boolean isTitleEditable, String callbackTag) {
    PriceDialog priceDialog = new PriceDialog();
    Bundle args = new Bundle();
    args.putString("com.lantara.android.extra.TITLE", title);
    args.putString(EXTRA_NAME, name);
    args.putInt(EXTRA_PRICE, price);
    args.putString(EXTRA_CURRENCYCODE, currencyCode);
    args.putBoolean(EXTRA_ISTITLEEDITABLE, isTitleEditable);
    args.putString(EXTRA_CALLBACKTAG, callbackTag);
    priceDialog.setArguments(args);
    return priceDialog;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Asks for the soft keyboard to appear with the dialog so typing can start without a tap.
    this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mCallback = (Callback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement Callbacks");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCallbackTag = getArguments().getString(EXTRA_CALLBACKTAG);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_price, null);
    String title = getArguments().getString("com.lantara.android.extra.TITLE");
    String name = getArguments().getString(EXTRA_NAME);
    mPrice = getArguments().getInt(EXTRA_PRICE, 0);
    mCurrencyCode = getArguments().getString(EXTRA_CURRENCYCODE);
    boolean isTitleEditable = getArguments().getBoolean(EXTRA_ISTITLEEDITABLE);
    // Uses the default locale's currency pattern, so separators and symbol placement follow the
    // device while the symbol comes from the given currency.
    mNumberFormat = NumberFormat.getCurrencyInstance();
    Currency currency = Currency.getInstance(mCurrencyCode);
    mNumberFormat.setCurrency(currency);
    final EditText nameView = contentView.findViewById(R.id.name);
    nameView.setText(name);
    mPriceView = contentView.findViewById(R.id.price);
    // The starting price shows only as a hint; the field itself starts empty, so the first typed
    // digit is read as hundredths.
    mPriceView.setHint(TextUtils.formatPriceAsString(mPrice, mCurrencyCode));
    mPriceView.setSelection(mPriceView.length());
    mPriceView.addTextChangedListener(mPriceTextChangedListener);
    if (isTitleEditable) {
      nameView.setVisibility(View.VISIBLE);
      nameView.requestFocus();
    } else {
      nameView.setVisibility(View.GONE);
      mPriceView.requestFocus();
    }
    return new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setView(contentView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String name = nameView.getText().toString();
            mCallback.onPriceSet(name, mPrice, mCallbackTag);
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .create();
  }

  // Only show the dialog if no fragment with this tag is already added
  @Override
  public void show(FragmentManager manager, String tag) {
    if (manager.findFragmentByTag(tag) == null) {
      super.show(manager, tag);
    }
  }

  private TextWatcher mPriceTextChangedListener = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
      // The listener is removed before setText and re-added afterwards, since setText would
      // otherwise fire afterTextChanged again and recurse.
      mPriceView.removeTextChangedListener(mPriceTextChangedListener);
      // Every non-digit, including the symbol and separators inserted by the previous pass, is
      // dropped, so the digits left are always read as hundredths.
      String cleanString = s.toString().replaceAll("[\\D]", "");
      // Anything above 99999 (999.99) is clamped to it, however many digits it has.
      if (cleanString.length() > 0 && new BigDecimal(cleanString).compareTo(BigDecimal.valueOf(99999)) > 0) {
        cleanString = "99999";
      }
      try {
        // Example: "$1.23" plus a typed 4 gives "$1.234", digits "1234", scaled to 1234.00,
        // divided by 100 with floor to 12.34 at scale 2, shown as "$12.34" and stored as mPrice
        // 1234.
        BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR);
        BigDecimal division = new BigDecimal(Math.pow(10, 2));
        BigDecimal formatted = parsed.divide(division, BigDecimal.ROUND_FLOOR);
        String formattedStr = mNumberFormat.format(formatted);
        mPriceView.setText(formattedStr);
        // Keeping the cursor at the end makes the next typed digit the new lowest digit.
        mPriceView.setSelection(formattedStr.length());
        mPrice = formatted.multiply(division, MathContext.DECIMAL32).intValue();
      } catch (NumberFormatException e) {
        Log.e(TAG, "Error with number formatter.", e);
      }
      mPriceView.addTextChangedListener(mPriceTextChangedListener);
    }
  };
}
