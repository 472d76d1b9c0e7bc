/*
 * Collects a corporate account number and asks the server to join that account. The button handler
 * checks that the field is non-empty and calls doAddCorporateAccount, which shows a progress
 * dialog and queues a join request with the session access token. Success shows a toast and
 * finishes the activity, and errors go to ErrorHelper. The dialog is held in mProgress so
 * onDestroyView can dismiss it as well.
 */
package com.lantara.android.template.corporateAccounts.addCorporateAccount;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;
import com.google.android.material.textfield.TextInputLayout;

public class AddCorporateAccountFragment extends Fragment {

    private TextInputLayout mAccountNumberView;
    private ProgressDialog mProgress;

    /**
     * Returns before showing anything when detached, since both the dialog and the request need
     * the activity as context.
     */
    private void doAddCorporateAccount(String accountNumber) {
        if (getActivity() == null) return;

        mProgress = DialogUtils.BuildProgressDialog(getActivity());
        mProgress.show();

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                RequestHelper.getInstance(getActivity()).BuildJoinCorporateAccountRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        accountNumber,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                // A response may arrive after the fragment has left its activity;
                                // then nothing is touched, and the dialog is left to
                                // onDestroyView.
                                if (getActivity() == null) return;

                                mProgress.dismiss();

                                Toast.makeText(getActivity(),
                                        getString(R.string.success_account_added),
                                        Toast.LENGTH_SHORT)
                                     .show();

                                // The activity finishes without setting a result code, so success
                                // is reported only through the toast.
                                getActivity().finish();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // After closing the dialog, the error is handed to ErrorHelper;
                                // the field keeps its text so the user can try again.
                                if (getActivity() == null) return;

                                mProgress.dismiss();

                                ErrorHelper.handleError(getActivity(), error);
                            }
                        }));
    }

    public static AddCorporateAccountFragment newInstance() {
        return new AddCorporateAccountFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_corporate_account, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A callback arriving after detach no longer dismisses the dialog, so it goes with the view.
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAccountNumberView = view.findViewById(R.id.add_corporate_account_textinputlayout_accountnumber);

        Button addAccount = view.findViewById(R.id.add_corporate_account_button);
        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout may wrap no EditText, and then the tap is ignored.
                if (mAccountNumberView.getEditText() == null) return;

                // Clears any error left from an earlier empty submit before checking again.
                mAccountNumberView.setErrorEnabled(false);
                String accountNumber = mAccountNumberView.getEditText().getText().toString();
                // Only emptiness is checked, so any non-empty text, even spaces, is sent to the
                // server. An empty field shows the error and moves focus to the field.
                if (TextUtils.isEmpty(accountNumber)) {
                    mAccountNumberView.setError(getString(R.string.error_invalid_account_number));
                    mAccountNumberView.getEditText().requestFocus();
                    return;
                }

                doAddCorporateAccount(accountNumber);
            }
        });
    }
}
