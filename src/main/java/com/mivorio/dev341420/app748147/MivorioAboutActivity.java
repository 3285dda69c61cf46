package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // A missing toolbar only logs an error, so getSupportActionBar below may return null and
        // is checked before use.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            // Enables the up arrow; taps on it reach onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView)findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml renders any markup in the formatted string, and the version argument
            // comes from AppInfo.getAppVersion.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getAppVersion((Context) this))));
        }

        TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
        if (appDeveloper != null)
        {
            // The developer name is wrapped in bold tags, which take effect because the result
            // goes through Html.fromHtml, and the view is made visible once it is filled.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, new Object[] { "<b>" + "Android Publisher" + "</b>" })));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = (TextView)findViewById(R.id.build_version);
        if (buildVersion != null) buildVersion.setText(getString(R.string.about_dialog_build_version, new Object[] { "5.1.2/476" }));

        TextView copyright = (TextView)findViewById(R.id.copyright);
        if (copyright != null) copyright.setText(getString(R.string.about_dialog_copyright, new Object[] { "2019" }));

        // The analytics notice and the three Mivorio sections are hidden, while the separator is
        // shown.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) analyticsNotice.setVisibility(View.GONE);

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) aboutSeparator.setVisibility(View.VISIBLE);
        View aboutMivorio = findViewById(R.id.about_mivorio);
        if (aboutMivorio != null) aboutMivorio.setVisibility(View.GONE);
        View mivorioLogo = findViewById(R.id.mivorio_logo);
        if (mivorioLogo != null) mivorioLogo.setVisibility(View.GONE);
        View mivorioBanner = findViewById(R.id.mivorio_banner);
        if (mivorioBanner != null) mivorioBanner.setVisibility(View.GONE);

        TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null) customText.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() closes this screen and returns to the previous activity; the item is still
        // passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StringBuilder builder = new StringBuilder();
        builder.append("About ");
        builder.append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
