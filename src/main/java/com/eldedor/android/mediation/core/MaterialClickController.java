/*
 * Chooses which parts of a material's view respond to clicks. Configurations come from three
 * setters: server per loader id, user per loader type, and a user default. Two built-in defaults
 * back them up. configClickableViews resolves these in priority order for a loader and hands the
 * result to the material's setClickElements.
 */
package com.eldedor.android.mediation.core;

import com.eldedor.android.mediation.api.IMaterialLoaderType;
import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.loader.MaterialLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaterialClickController {
    private MaterialClickConfig mUserDefaultClickConfig;
    private MaterialClickConfig mDefaultClickConfig;
    private MaterialClickConfig mDefaultFacebookClickConfig;
    /**
     * Keyed by loader type; setting the same type again replaces the earlier config.
     */
    private HashMap<IMaterialLoaderType, MaterialClickConfig> mUserClickConfig;
    /**
     * Keyed by loader id string and checked before any user config.
     */
    private HashMap<String, MaterialClickConfig> mServerClickConfig;

    public void setUserClickControl(List<MaterialViewElement> clickElements, boolean mediaAsMainView) {
        mUserDefaultClickConfig = new MaterialClickConfig(mediaAsMainView, clickElements);
    }

    public void setUserClickControl(IMaterialLoaderType type, List<MaterialViewElement> clickElements, boolean mediaAsMainView) {
        MaterialClickConfig config = new MaterialClickConfig(mediaAsMainView, clickElements);
        mUserClickConfig.put(type, config);
    }

    public void setServerClickConfig(MaterialLoader materialLoader, List<MaterialViewElement> clickElements, boolean mediaAsMainView) {
        String loaderId = materialLoader.getLoaderId();
        MaterialClickConfig config = new MaterialClickConfig(mediaAsMainView, clickElements);
        mServerClickConfig.put(loaderId, config);
    }

    public void configClickableViews(MaterialLoader materialLoader, Material ad) {
        MaterialClickConfig clickConfig = findAdClickConfig(materialLoader);
        ad.setClickElements(clickConfig.clickableElements, clickConfig.canClickWholeView);
    }

    /**
     * Example: a facebook_native loader with no server, type or user-default entry gets whole-view
     * clicks off and every MaterialViewElement clickable. Any other such loader gets whole-view
     * clicks on and an empty list. A user default, once set, shadows both built-in defaults.
     */
    private MaterialClickConfig findAdClickConfig(MaterialLoader materialLoader) {
        String loaderId = materialLoader.getLoaderId();
        if (mServerClickConfig.containsKey(loaderId)) {
            return mServerClickConfig.get(loaderId);
        } else if (mUserClickConfig.containsKey(materialLoader.getLoaderType())) {
            return mUserClickConfig.get(materialLoader.getLoaderType());
        } else if (mUserDefaultClickConfig != null) {
            return mUserDefaultClickConfig;
        } else if (materialLoader.getLoaderType().getName().equals("facebook_native")) {
            return mDefaultFacebookClickConfig;
        } else {
            return mDefaultClickConfig;
        }
    }

    public MaterialClickController() {
        mDefaultClickConfig = new MaterialClickConfig(true, null);
        mDefaultFacebookClickConfig = new MaterialClickConfig(false, null);
        mUserClickConfig = new HashMap<>();
        mServerClickConfig = new HashMap<>();
    }




    private class MaterialClickConfig {
        boolean canClickWholeView = false;
        ArrayList<MaterialViewElement> clickableElements = new ArrayList<>();
        /**
         * When the whole view is clickable, the element list stays empty. Otherwise a null or
         * empty list means every MaterialViewElement value, and a given list is copied, so later
         * changes to the caller's list are not seen.
         */
        MaterialClickConfig(boolean mediaAsMainView, List<MaterialViewElement> clickElements){
            canClickWholeView = mediaAsMainView;
            if (!mediaAsMainView) {
                if (clickElements != null && !clickElements.isEmpty()) {
                    clickableElements.addAll(clickElements);
                } else {
                    for (MaterialViewElement element : MaterialViewElement.values()) {
                        clickableElements.add(element);
                    }
                }
            }
        }
    }
}
