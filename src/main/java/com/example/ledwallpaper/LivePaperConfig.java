/*
 * A settings screen whose preference entries, loaded from a resource, read and write the
 * shared-preferences file named by LivePaperService.PREFERENCES, where the wallpaper engine
 * listens for changes. It registers itself as a change listener in onCreate and unregisters in
 * onDestroy, but its own change and cancel callbacks do nothing. A PromotionDialog is built with
 * this activity as its data listener.
 */
package com.example.ledwallpaper;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.example.psdk.PromotionDialog;
import com.raltanor.clock.live.wallpaper.R;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class LivePaperConfig extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnCancelListener, PromotionDialog.SetOnDataListnerShow {

    PromotionDialog promotionDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promotionDialog = new PromotionDialog(this, true, this);
        promotionDialog.setSetOnDataListnerShow(this);
        // The file name must be set before the entries are added, or they would bind to the
        // activity's default preferences file.
        getPreferenceManager().setSharedPreferencesName(LivePaperService.PREFERENCES);
        addPreferencesFromResource(R.xml.settings);
        getPreferenceManager().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void getThedata(JSONArray jsonArray) {
        // A null or empty array leaves the dialog hidden.
        if (jsonArray != null && jsonArray.length()>0){
            promotionDialog.show();
        }
    }
}
