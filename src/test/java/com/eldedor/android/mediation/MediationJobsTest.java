package com.eldedor.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IMaterialView;
import com.eldedor.android.mediation.api.IMediationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediationJobsTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.service.stop();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void requestFetchShowAndClickAnEmbeddedMaterial() throws Exception {
        host = new TestHost().init();
        host.file("advertise_config_101.json", TestHost.config(0, "standin_embedded:p101")).ads("p101");
        IMediationManager manager = host.mediation.getMediationManager();
        manager.createEmbeddedSource(101, 1);

        assertEquals("finished", host.request(101, 0));
        List<IEmbeddedMaterial> materials = manager.fetchEmbeddedMaterial(101);
        assertEquals(1, materials.size());

        final int[] clicks = {0};
        materials.get(0).setOnMaterialClickListener(() -> clicks[0]++);
        IMaterialView view = host.mediation.createMaterialView(null);
        view.setEmbeddedMaterial(materials.get(0));
        assertEquals("Title p101", find(view.getView(), TextView.class).getText().toString());

        find(view.getView(), Button.class).performClick();
        assertEquals(1, clicks[0]);
    }
}
