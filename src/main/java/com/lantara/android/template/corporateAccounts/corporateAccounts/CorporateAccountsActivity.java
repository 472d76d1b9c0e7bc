/*
 * Hosts the corporate-accounts list screen. onCreate inflates the layout and wires the toolbar so
 * its navigation icon finishes the activity. It places a CorporateAccountsFragment in the content
 * frame unless the fragment manager already holds one. The floating action button logs an
 * analytics event and then opens AddCorporateAccountActivity.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.template.R;
import com.lantara.android.template.corporateAccounts.addCorporateAccount.AddCorporateAccountActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CorporateAccountsActivity extends AppCompatActivity {

  /**
   * Swaps whatever sits in the content frame for the given fragment and commits at once; onCreate
   * calls it only when no fragment is attached there yet.
   */
  private void initFragment(Fragment fragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.contentFrame, fragment, fragment.getTag());
    transaction.commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_corporate_accounts);

    Toolbar toolbar = findViewById(R.id.tb_lantara);
    // The toolbar and the action bar are both looked up defensively, so a layout or theme without
    // them still starts without crashing.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    FragmentManager fragmentManager = getSupportFragmentManager();

    // After a configuration change the fragment manager restores the earlier fragment into the
    // content frame, so a new one is created only on first launch; otherwise the restored fragment
    // and its state would be replaced by a fresh one.
    CorporateAccountsFragment fragment =
      (CorporateAccountsFragment) fragmentManager.findFragmentById(
        R.id.contentFrame);

    if (fragment == null) {
      initFragment(CorporateAccountsFragment.newInstance());
    }

    FloatingActionButton fab = findViewById(R.id.corporate_accounts_fab);

    if (fab != null) {
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The click is tracked before navigating, so the event is recorded even if the new
          // screen does not open.
          AnalyticsHelper.Companion.getInstance()
            .track(CorporateAccountsActivity.this,
              getString(R.string.analytics_event_add_account_button_clicked));
          startActivity(new Intent(CorporateAccountsActivity.this,
            AddCorporateAccountActivity.class));
        }
      });
    }

  }

}
