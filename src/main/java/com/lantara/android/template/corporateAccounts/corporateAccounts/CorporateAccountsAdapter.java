/*
 * Feeds a RecyclerView with corporate accounts, one row per account showing its business name. The
 * list starts empty. replaceData swaps in a new list and redraws every row, and getItemCount and
 * onBindViewHolder both read that same list.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.template.R;
import com.google.gson.internal.$Gson$Preconditions;

import java.util.ArrayList;
import java.util.List;

public class CorporateAccountsAdapter extends RecyclerView.Adapter<CorporateAccountsAdapter.ViewHolder> {

  /**
   * Never null, because every assignment goes through setData, which rejects null. It holds the
   * caller's list itself rather than a copy.
   */
  private List<CorporateAccount> mAccounts;

  public CorporateAccountsAdapter() {
    setData(new ArrayList<>());
  }

  /**
   * notifyDataSetChanged rebinds all rows without per-item animations, so this fits whole-list
   * reloads from the server.
   */
  public void replaceData(List<CorporateAccount> accounts) {
    setData(accounts);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    CorporateAccount account = mAccounts.get(position);
    // A recycled row drops the last name it showed; a null entry shows none.
    viewHolder.mNameView.setText("");
    if (account == null) {
      return;
    }
    if (!TextUtils.isEmpty(account.getBusinessName())) {
      viewHolder.mNameView.setText(account.getBusinessName());
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

    View view = inflater.inflate(R.layout.item_corporate_account, viewGroup, false);
    return new ViewHolder(view);
  }

  private void setData(List<CorporateAccount> accounts) {
    // Gson's checkNotNull throws a NullPointerException on null, so a null list fails here rather
    // than later in getItemCount or onBindViewHolder.
    mAccounts = $Gson$Preconditions.checkNotNull(accounts);
  }

  @Override
  public int getItemCount() {
    return mAccounts.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    private TextView mNameView;

    public ViewHolder(View itemView) {
      super(itemView);
      mNameView = itemView.findViewById(R.id.corporate_account_item_name);
    }
  }

}
