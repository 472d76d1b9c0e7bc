/*
 * A dialog fragment lets the user pick a tip as 15, 20 or 25 percent of a subtotal, or type a
 * custom amount, and hands the chosen amount to the host through Callback when Confirm is pressed.
 * newInstance stores the subtotal, the starting tip and a currency code as arguments, and
 * onCreateDialog reads them, builds the view and preselects a button with setBaseTip. Once the
 * text watcher is attached, every text change, including those made by updateTip, runs
 * afterTextChanged. That method reformats the field and recomputes mTipFinal from its digits, so
 * mTipFinal always follows what the field shows.
 */
package com.lantara.android.template;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.TextUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Map;

public class TipDialog extends DialogFragment implements
        TextWatcher,
        View.OnClickListener
{
	private static final String TAG = TipDialog.class.getSimpleName();

	private static final String EXTRA_SUBTOTAL = "EXTRA_SUBTOTAL";
	private static final String EXTRA_CURRENCYCODE = "EXTRA_CURRENCYCODE";
	private static final String EXTRA_TIP = "EXTRA_TIP";

	public interface Callback
	{
		/**
		 * Receives mTipFinal, the amount the confirm button hands over.
		 */
		void UseTip(int total);
	}

	public static TipDialog newInstance( int subtotal, int tip, String currencyCode )
	{
		TipDialog tipDialog = new TipDialog();

		Bundle args = new Bundle();
		args.putInt( EXTRA_SUBTOTAL, subtotal );
		args.putInt( EXTRA_TIP, tip );
		args.putString( EXTRA_CURRENCYCODE, currencyCode );
		tipDialog.setArguments(args);

		return tipDialog;
	}

	private Callback mCallback;

	private Button mFifteenView;
	private Button mTwentyView;
	private Button mTwentyFiveView;
	private Button mCustomView;

	private EditText mTipView;

	private NumberFormat m_format;
	private String current = "";

	private String mCurrencyCode;

	/**
	 * Starting tip taken from the arguments; it picks the preselected button and refills the field
	 * when Custom is chosen.
	 */
	private int mTipInit = 0;
	/**
	 * Amount sent on confirm, rebuilt from the field's digits by afterTextChanged.
	 */
	private int mTipFinal = 0;
	/**
	 * Subtotal that every percentage is taken of.
	 */
	private int mTotal = 0;

	private void resetButtons()
	{
		mFifteenView.setBackgroundResource(R.drawable.btn_client_tip);
		mTwentyView.setBackgroundResource(R.drawable.btn_client_tip);
		mTwentyFiveView.setBackgroundResource(R.drawable.btn_client_tip);
		mCustomView.setBackgroundResource(R.drawable.btn_client_tip);
	}

	private void setBaseTip()
	{
		// A starting tip of 0 also selects 15 percent. For example, with a total of 2000 a
		// starting tip of 400 matches 20 percent, while 333 matches none and falls through to
		// Custom.
		if ( mTipInit == 0 || mTipInit == calculateTip(15) )
		{
			setButtonPressed( mFifteenView );
			setTipPercent( 15 );
		}
		else if ( mTipInit == calculateTip(20) )
		{
			setButtonPressed( mTwentyView );
			setTipPercent( 20 );
		}
		else if ( mTipInit == calculateTip(25) )
		{
			setButtonPressed( mTwentyFiveView );
			setTipPercent( 25 );
		}
		else
		{
			setButtonPressed( mCustomView );
			setTipPercent( 0 );
		}
	}

	private void setButtonPressed( Button b )
	{
		b.setBackgroundResource(R.drawable.btn_client_tip_pressed);
	}

	private int calculateTip( int percent )
	{
		// Integer division truncates: a total of 1234 at 15 percent gives 18510 / 100 = 185.
		return mTotal * percent / 100;
	}

	private void setTipPercent( int percent )
	{
		if ( percent > 0 )
		{
			mTipFinal = calculateTip(percent);
			// Preset percentages lock the field so the amount can't be edited by hand.
			mTipView.setFocusable( false );
			updateTip( mTipFinal );
		}
		else
		{
			// Custom (percent 0) makes the field editable, forces the keyboard open and puts the
			// starting tip back as the editable value. It needs an attached activity for the input
			// service.
			mTipView.setFocusableInTouchMode( true );
			mTipView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.showSoftInput(mTipView, InputMethodManager.SHOW_FORCED);

			updateTip( mTipInit );
		}
	}

	private void updateTip( int tip )
	{
		mTipView.setText( TextUtils.formatPriceAsString( tip, mCurrencyCode ) );
	}

	private void trackTip( int percent )
	{
		if ( getActivity() == null ) return;

		Map<String, Object> properties = AnalyticsHelper.Companion.getInstance().getDefaultProperties( getActivity(), RideUtils.getRide( getActivity() ) );
		// -1 marks the custom button, which is tracked without percent or amount properties.
		if ( percent == -1 )
		{
			AnalyticsHelper.Companion.getInstance().track( getActivity(), getString( R.string.analytics_event_custom_tip_button_clicked ), properties );
		}
		else
		{
			int amount = calculateTip( percent );
			properties.put( getString( R.string.analytics_key_percent ), percent );
			properties.put( getString( R.string.analytics_key_amount ), amount );
			AnalyticsHelper.Companion.getInstance().track( getActivity(), getString( R.string.analytics_event_suggested_tip_button_clicked ), properties );
		}
	}

	@Override
	public void onAttach( Context ctx )
	{
		super.onAttach(ctx);

		try
		{
			// The host context must implement Callback, otherwise attaching fails with a
			// ClassCastException.
			mCallback = ( Callback ) ctx;
		}
		catch ( ClassCastException e )
		{
			throw new ClassCastException(ctx.toString() + " must implement Callbacks");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The listener is removed while the field is rewritten below, so that setText doesn't call
		// this method again recursively.
		mTipView.removeTextChangedListener(this);

		// Only the digits are kept and read as hundredths. For example, "$12.345" gives "12345",
		// which becomes 123.45 after the divide by 100, and mTipFinal becomes 12345. A longer
		// paste such as "1234567" is capped at 99999, which shows as 999.99.
		String strValue = s.toString().replaceAll( "[\\D]", "");

		try{
			// Don't allow more than 5 total characters, however many were pasted
			if ( new BigDecimal( strValue ).compareTo( BigDecimal.valueOf( 99999 ) ) > 0 )
			{
				strValue = "99999";
			}

			BigDecimal b = new BigDecimal( strValue );
			b = b.setScale(2, BigDecimal.ROUND_FLOOR);

			BigDecimal SCALE = new BigDecimal( Math.pow( 10, 2 ) );
			BigDecimal value = b.divide( SCALE, BigDecimal.ROUND_FLOOR );

			String formatted = m_format.format(value);
			current = formatted;
			mTipView.setText(formatted);
			// Keeps the cursor at the end so further typing appends digits.
			mTipView.setSelection(formatted.length());

			mTipFinal = value.multiply( SCALE, MathContext.DECIMAL32 ).intValue();
		}catch(NumberFormatException nfe)
		{
			// No digits left: the field is blank, and so is the tip.
			mTipFinal = 0;
			Log.e(TAG, "Error with number formatter.", nfe );
		}

		mTipView.addTextChangedListener(this);
	}

	@Override
	public void onClick( View v )
	{
		resetButtons();

		int id = v.getId();
		if ( id == R.id.b_tip_fifteen )
		{
			trackTip(15);
			setButtonPressed( mFifteenView );
			setTipPercent( 15 );
		}
		else if ( id == R.id.b_tip_twenty )
		{
			trackTip(20);
			setButtonPressed( mTwentyView );
			setTipPercent( 20 );
		}
		else if ( id == R.id.b_tip_twenty_five )
		{
			trackTip(25);
			setButtonPressed( mTwentyFiveView );
			setTipPercent( 25 );
		}
		else if ( id == R.id.b_tip_custom )
		{
			trackTip(-1);
			setButtonPressed( mCustomView );
			setTipPercent( 0 );
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		Bundle args = getArguments();
		if ( args != null )
		{
			// mTotal must be read before the next line, because the default tip there is computed
			// from it.
			mTotal = args.getInt(EXTRA_SUBTOTAL, 0);
			mTipInit = args.getInt( EXTRA_TIP, calculateTip( 20 ) );
			mCurrencyCode = args.getString( EXTRA_CURRENCYCODE );
		}

		LayoutInflater inflater = LayoutInflater.from( getActivity() );
		@SuppressLint("InflateParams") View view = inflater.inflate( R.layout.dialog_tip, null );

		mFifteenView = view.findViewById( R.id.b_tip_fifteen );
		mFifteenView.setOnClickListener(this);
		mTwentyView = view.findViewById( R.id.b_tip_twenty );
		mTwentyView.setOnClickListener(this);
		mTwentyFiveView = view.findViewById( R.id.b_tip_twenty_five );
		mTwentyFiveView.setOnClickListener(this);
		mCustomView = view.findViewById( R.id.b_tip_custom );
		mCustomView.setOnClickListener(this);

		// mCurrencyCode must be a valid currency code here, since Currency.getInstance rejects
		// null or unknown codes.
		Currency currency = Currency.getInstance( mCurrencyCode );
		m_format = NumberFormat.getCurrencyInstance();
		m_format.setCurrency( currency );
		mTipView = view.findViewById( R.id.et_tip_value );
		// The field is filled before the watcher is attached, so this first text is not reparsed.
		// setBaseTip then calls updateTip again with the watcher active.
		updateTip( mTipInit );
		mTipView.setSelection(mTipView.length());
		mTipView.addTextChangedListener(this);

		setBaseTip();

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle( getString( com.lantara.android.shared.R.string.add_tip ) )
				.setPositiveButton( com.lantara.android.shared.R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Passes the current mTipFinal to the host.
						if ( mTipFinal >= 0 )
						{
							mCallback.UseTip( mTipFinal );
						}
						else
						{
							DialogUtils.ShowSimpleDialog( getActivity(), getString( com.lantara.android.shared.R.string.invalid_tip ), getString( com.lantara.android.shared.R.string.invalid_tip_text ) );
						}
					}
				} )
				.setNegativeButton( com.lantara.android.shared.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int whichButton )
					{
						dialog.dismiss();
					}
				})
				.create();
	}
}
