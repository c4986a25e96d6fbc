/*
 * Checks how an embedded material's title and CTA take clicks under three layers of rules: the
 * host's default for the space, the host's setting for a loader type, and the server's click_view
 * list. Three spaces get the same config template, changed only by the click_view entry added
 * after platform_id. For each space, the helper shows a material in a custom title-and-CTA layout,
 * clicks both views, and returns the labels that reached the click listener.
 */
package com.eldedor.android.mediation;

import static host.HostExample.custom;
import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IMediationManager;
import com.eldedor.android.mediation.api.MaterialViewElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Which views of a material take clicks: the server's click_view, then the host's settings. */
@RunWith(RobolectricTestRunner.class)
public class ClickRulesTest {
    private TestHost host;

    /** Shows the space's next material and reports which of its title and CTA take clicks. */
    private String clickable(int space) {
        // The request must finish before fetching, and get(0) expects at least one material.
        assertEquals("finished", host.request(space, 0));
        IEmbeddedMaterial material = host.mediation.getMediationManager().fetchEmbeddedMaterial(space).get(0);
        final StringBuilder clicked = new StringBuilder();
        // Holds the label of the view about to be clicked, so the listener can append it. An array
        // is used because the lambda can only capture effectively final locals.
        final String[] current = new String[1];
        material.setOnMaterialClickListener(() -> clicked.append(current[0]));
        final TextView title = new TextView(host.app);
        final Button cta = new Button(host.app);
        final LinearLayout root = new LinearLayout(host.app);
        root.addView(title);
        root.addView(cta);
        host.mediation.registerCustomMaterialView(custom(root, null, null, title, cta), material);
        // The trailing space separates the labels, and trim removes it, so the result is "title
        // cta", "title", "cta" or "".
        current[0] = "title ";
        title.performClick();
        current[0] = "cta";
        cta.performClick();
        return clicked.toString().trim();
    }

    private String config(int space, String clickView) {
        // Puts clickView straight after the platform_id entry. Example: space 702 becomes
        // "platform_id":"p702","click_view":["icon","unknown"], while an empty clickView leaves
        // the template as it is.
        return TestHost.config(0, "standin_embedded:p" + space).replace("\"platform_id\":\"p" + space + "\"",
                "\"platform_id\":\"p" + space + "\"" + clickView);
    }

    @Test
    public void serverClickViewsWinOverTheLoaderTypeAndTheHostDefault() throws Exception {
        host = new TestHost().init();
        try {
            host.ads("p701", "p702", "p703");
            IMediationManager manager = host.mediation.getMediationManager();
            host.file("advertise_config_701.json", config(701, ""));
            host.file("advertise_config_702.json", config(702, ",\"click_view\":[\"icon\",\"unknown\"]"));
            host.file("advertise_config_703.json", config(703, ",\"click_view\":[\"title\",\"ad_view\"]"));
            for (int space = 701; space <= 703; space++) {
                manager.createEmbeddedSource(space, 1);
                // Every space starts with a host default that makes only the title clickable.
                manager.setUserClickControl(space, Collections.singletonList(MaterialViewElement.TITLE), false);
            }

            assertEquals("title", clickable(701));
            // A setting for the platform's first loader type overrides the space default,
            // switching 701 from the title to the CTA.
            manager.setUserClickControl(701, host.platform.getLoaderTypes().get(0), Collections.singletonList(MaterialViewElement.CTA), false);
            assertEquals("cta", clickable(701));
            // A click_view list naming neither the title nor the CTA leaves both without clicks,
            // even though the host default names the title.
            assertEquals("", clickable(702));
            // With title and ad_view listed, clicks on both the title and the CTA reach the
            // listener.
            assertEquals("title cta", clickable(703));
        } finally {
            // Stopped in finally so that the host is released even when an assertion fails.
            host.stop();
        }
    }
}
