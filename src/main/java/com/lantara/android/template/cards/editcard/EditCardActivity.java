/*
 * Hosts the card-editing screen. newIntent packs the card string into the launch intent, and
 * onCreate hands that string to a new EditCardFragment placed in the root container.
 */
package com.lantara.android.template.cards.editcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;

public class EditCardActivity extends BaseActivity {

    public final static String EXTRA_CARD = "card";
    private static final String TAG_EDIT_CARD = "edit_card";

    private void initFragment(Fragment fragment) {
        // No fragment is added once the activity is already finishing.
        if (isFinishing()) return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.root_container, fragment, TAG_EDIT_CARD);
        transaction.commit();
    }

    public static Intent newIntent(Context context, String card) {
        Intent intent = new Intent(context, EditCardActivity.class);
        intent.putExtra(EXTRA_CARD, card);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lantara.android.shared.R.layout.dr_activity_edit_card);

        final Intent intent = getIntent();
        String card = intent.getStringExtra(EXTRA_CARD);

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and adding one here would stack a second copy under the same tag.
        if (savedInstanceState == null) {
            initFragment(EditCardFragment.newInstance(card));
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();
    }

}
