/*
 * Shows the language list through LanguageAdapter, plus a switch that writes the "translate"
 * boolean preference each time it is toggled. The translation row is hidden unless
 * TorteTor.appVariant equals "original". closeButton finishes the activity with the given enter
 * and exit animations.
 */
package com.tortetor.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.language.LanguageAdapter;
import app.resources.AttrIds;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.tortetor.utils.TorteTor;

public final class LanguageActivity extends Activity {

    private ListView languageList;

    private LanguageAdapter languageAdapter;
    private TextView translateLabel;
    private SwitchCompat translateSwitch;
    private View translationView;
    /**
     * Read once when the activity instance is built, before onCreate, and used only for the
     * switch's starting state.
     */
    private boolean translateEnabled = TorteTor.getBooleanPref("translate", false);

    public final void closeButton(View view) {
        finish();
        // Called right after finish so the given animations apply to this close.
        overridePendingTransition(AttrIds.enterAnimation, AttrIds.exitAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(getColor(DimenIds.navigationBar));
        this.setContentView(LayoutIds.languageLayout);
        this.languageList = this.findViewById(ViewIds.languageList);
        this.languageAdapter = new LanguageAdapter(this);
        ListView listView = this.languageList;
        LanguageAdapter adapter = this.languageAdapter;
        listView.setAdapter(adapter);
        View view = this.findViewById(ViewIds.translateView);
        this.translationView = view;
        view = this.findViewById(ViewIds.translateLabel);
        this.translateLabel = (TextView)view;
        view = this.findViewById(ViewIds.translateSwitch);
        this.translateSwitch = (SwitchCompat)view;
        this.translateSwitch.setChecked(this.translateEnabled);
        // Writes the preference directly; translateEnabled is not updated.
        this.translateSwitch.setOnCheckedChangeListener((button, checked) -> TorteTor.setBooleanPref("translate", checked));
        if (!TorteTor.appVariant.equals("original")) {
           this.translationView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        return true;
    }
}
