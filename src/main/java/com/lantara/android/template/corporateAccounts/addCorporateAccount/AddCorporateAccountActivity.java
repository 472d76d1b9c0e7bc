/*
 * Shows the add-corporate-account screen. It sets up the toolbar with an up arrow that finishes
 * the activity, and places AddCorporateAccountFragment in the content frame when none is there
 * yet.
 */
package com.lantara.android.template.corporateAccounts.addCorporateAccount;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;

public class AddCorporateAccountActivity extends BaseActivity {

    private void initFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A newly created fragment has no tag yet, so it goes in without one; onCreate finds it by
        // container id instead.
        transaction.replace(R.id.contentFrame, fragment, fragment.getTag());
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_corporate_account);

        final Toolbar toolbar = findViewById(R.id.tb_lantara);
        // The layout's toolbar becomes the action bar and its navigation icon closes the screen.
        // Both steps are skipped if the layout has no such view.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AddCorporateAccountFragment fragment = (AddCorporateAccountFragment)getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // After recreation the restored fragment is found here, so a new one is created only on
        // first launch.
        if (fragment == null) {
            initFragment(AddCorporateAccountFragment.newInstance());
        }
    }
}
