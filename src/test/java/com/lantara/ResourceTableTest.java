/*
 * Checks under Robolectric that resources reached through different R classes resolve in one
 * merged table. It confirms that the template and client app names agree and that a card-input
 * view id and an attribute keep their entry names. It also confirms that the card slide animation
 * lasts as long as the shared integer says, and that a template theme resolves colorPrimary to the
 * client's primary colour.
 */
package com.lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.Xml;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The resource table holds the ids that the two given R classes pin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTableTest {

    @Test
    public void givenRClassesResolveInTheTable() {
        Context context = RuntimeEnvironment.getApplication();
        // Both ids must give the same string, which holds when the two R classes point into one
        // table.
        assertEquals(context.getString(com.lantara.android.template.R.string.app_name),
                context.getString(com.lantara.clients.schoonerbaytaxi.R.string.app_name));
        assertEquals("dr_credit_card_input_view_card_number", context.getResources()
                .getResourceEntryName(com.lantara.creditcardinput.R.id.dr_credit_card_input_view_card_number));
        Animation in = AnimationUtils.loadAnimation(context, com.lantara.creditcardinput.R.anim.card_editor_number_in);
        // Ties the animation's duration to the card_slide_time integer, so changing one without
        // the other fails here.
        assertEquals(context.getResources().getInteger(com.lantara.creditcardinput.R.integer.card_slide_time),
                in.getDuration());
        assertEquals("showCVV", context.getResources().getResourceEntryName(com.lantara.creditcardinput.R.attr.showCVV));
        // library themes still resolve their attributes after the build's type swap
        Context themed = new ContextThemeWrapper(context, com.lantara.android.template.R.style.AppTheme);
        TypedArray a = themed.obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.colorPrimary});
        assertEquals(context.getColor(com.lantara.clients.schoonerbaytaxi.R.color.client_primary), a.getColor(0, 0));
        // A TypedArray is pooled and must be recycled once it has been read.
        a.recycle();
    }
}
