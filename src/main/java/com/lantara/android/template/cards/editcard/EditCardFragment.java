/*
 * Lets the user change a saved card's expiry and label, then sends the update to the server.
 * onCreate parses the card JSON from the arguments into mCard, onViewCreated wires the label field
 * and save button, and updateUI fills the input view from mCard. Tapping the label opens a choice
 * dialog, whose callback either sets a fixed label or turns the field into free text input. Saving
 * builds a new Card from the input view and label and, once the session is validated, queues an
 * update request; on success it sets RESULT_OK and closes the activity.
 */
package com.lantara.android.template.cards.editcard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.R;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.widget.CreditCardInputView;
import com.google.gson.Gson;

public class EditCardFragment extends Fragment {

    private static final String DIALOG_LABEL_OPTIONS = "label_options";

    private EditText mLabel;
    private Button mSaveBtn;
    private CreditCardInputView mCreditCardInputView;
    private Card mCard;
    private ProgressDialog mProgressDialog;

    public static EditCardFragment newInstance(String card) {
        EditCardFragment fragment = new EditCardFragment();
        Bundle args = new Bundle();
        args.putString(EditCardActivity.EXTRA_CARD, card);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts on the dialog pick by position, and the positions follow the order of the label options
     * array. Positions 0 and 1 set a fixed text and leave the field unfocusable. Any other
     * position clears the field and makes it focusable in touch mode so the user can type.
     */
    private DialogInterface.OnClickListener mCardLabelDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                mLabel.setText(getString(R.string.business));
                mLabel.setFocusable(false);
            } else if (which == 1) {
                mLabel.setText(getString(R.string.personal));
                mLabel.setFocusable(false);
            } else {
                mLabel.setText("");
                mLabel.setFocusableInTouchMode(true);
                // Posted so it runs after the focusable change takes effect. If the field already
                // has focus the keyboard is shown directly; otherwise requesting focus fires the
                // focus listener, which shows it.
                mLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLabel.hasFocus()) {
                            showLabelKeyboard();
                        } else {
                            mLabel.requestFocus();
                        }
                    }
                });
            }
        }
    };

    /**
     * Carries only the loaded card's id, the expiry month and normalized year from the input view,
     * and the current label text; no other fields are set here.
     */
    private Card createLantaraCard(CreditCard card) {

        Card lantaraCard = new Card();
        lantaraCard.setId(mCard.getId());
        lantaraCard.setExpirationMonth(card.getMonth());
        lantaraCard.setExpirationYear(card.getNormalizedYear());
        lantaraCard.setLabel(mLabel.getText().toString());

        return lantaraCard;
    }

    /**
     * Shows a progress dialog and passes it to session validation before the request is queued;
     * the same dialog is dismissed in both response callbacks. A null card or a detached fragment
     * returns before anything is shown.
     */
    private void doUpdateCard(final Card card) {
        if (card == null) return;
        if (getActivity() == null) return;

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) return;

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildUpdateCardRequest(
                                SessionUtils.getAccessToken(getActivity()), card,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // Volley delivers later, so the fragment may be detached
                                        // by now, and then the callback returns early.
                                        if (getActivity() == null) return;

                                        mProgressDialog.dismiss();

                                        Toast.makeText(getActivity(), getString(com.lantara.android.template.R.string.card_updated), Toast.LENGTH_SHORT).show();

                                        // RESULT_OK tells the launching screen that the card
                                        // changed, before this activity closes.
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) return;
                                        mProgressDialog.dismiss();
                                        ErrorHelper.handleError(getActivity(), error);
                                    }
                                }));
            }
        });
    }


    private void showCardLabelDialog() {

        if (getActivity() == null) {
            return;
        }

        // The dialog opens only while the fragment is resumed, so a touch delivered while paused
        // opens nothing.
        if (isResumed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.set_card_label));
            builder.setItems(getResources().getStringArray(R.array.dr_card_label_options), mCardLabelDialogCallback);
            builder.show();
        }
    }

    private void showLabelKeyboard() {
        // Asks the input method service to open the soft keyboard on the label field.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mLabel, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument holds the card as JSON. When it is null, mCard stays null and updateUI
        // leaves the views as inflated.
        String cardAsJson = getArguments().getString(EditCardActivity.EXTRA_CARD);
        if (cardAsJson != null) {
            mCard = new Gson().fromJson(cardAsJson, Card.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dr_fragment_edit_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCreditCardInputView = view.findViewById(R.id.dr_edit_card_creditcardinputview);

        mLabel = view.findViewById(R.id.dr_edit_card_label);
        // Starts unfocusable so a tap opens the label dialog instead of the keyboard.
        mLabel.setFocusable(false);
        mLabel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens the dialog on finger release only. Returning true consumes every touch
                    // event, so the field's own touch handling never runs.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        showCardLabelDialog();
                    }
                    return true;
                }
            });

        mLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is requested in a posted runnable so it comes after the focus
                // change has finished.
                if (hasFocus == true) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            showLabelKeyboard();
                        }
                    });
                }
            }
        });

        mSaveBtn = view.findViewById(R.id.dr_edit_card_save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent until the input view reports a card; otherwise the tap does
                    // nothing.
                    if (mCreditCardInputView.hasCard()) {
                        final Card card = createLantaraCard(mCreditCardInputView.getCard());

                        doUpdateCard(card);
                    }
                }
            });

        updateUI();
    }

    private void updateUI() {
        if (mCard != null) {
            mCreditCardInputView.setNumberLastDigits(mCard.getLastFour());
            mCreditCardInputView.setBrand(mCard.getBrand());

            // The month is appended as-is to the last two digits of the year: month 7 and year
            // 2025 give "725", and month 11 and year 2026 give "1126".
            String expiration = String.valueOf(mCard.getExpirationMonth()) + String.valueOf(mCard.getExpirationYear()).substring(2);
            mCreditCardInputView.setExpiration(expiration);

            mLabel.setText(mCard.getLabel());
        }
    }
}
