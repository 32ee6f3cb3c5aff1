/*
 * Shows the about screen: the app's version name and last-update date, plus two buttons that open
 * the terms of service or the privacy policy in a viewer app. `onCreate` installs the toolbar with
 * an up arrow, then `init` wires the buttons and fills the version text. The link is chosen from
 * the default locale: country TW first, then the language code, with every unmatched case falling
 * back to the gb page. Both `setTitle` overloads write into a `TextView` in the toolbar instead of
 * the action bar title.
 */
package com.belleria.workoutplus.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.Locale;

public class AboutActivity extends MyAppActivity implements View.OnClickListener{

    public static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The built-in toolbar title is blanked, and titles appear in `tvToolbarTitle` through the
        // `setTitle` overrides below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // The up arrow arrives as `android.R.id.home` in `onOptionsItemSelected`, which calls
        // `onBackPressed`.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        findContentView();
        setViewListener();
        init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }


    @Override
    public void setTitle(int titleId) {
        TextView tvTitle = (TextView)findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(titleId);
    }
    @Override
    public void setTitle(CharSequence title) {
        TextView tvTitle = (TextView)findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(title);

    }


    private void init() {
        Button btnTermsOfService = (Button)findViewById(R.id.btnTermsOfService);
        Button btnPrivacy = (Button)findViewById(R.id.btnPrivacy);
        btnTermsOfService.setOnClickListener(this);
        btnPrivacy.setOnClickListener(this);

        // Empty defaults keep the version text formattable if the package lookup throws and both
        // values stay unset.
        String version = "";
        String lastUpdate = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            // `lastUpdateTime` is the package's last install or update time in milliseconds; it is
            // formatted with the "yyyy/MM/dd" pattern.
            lastUpdate = Utils.getDateTime("yyyy/MM/dd", pInfo.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tvVersion = (TextView)findViewById(R.id.tv_title);
        // The version name and date are joined with one space and passed as the single format
        // argument of `R.string.version`.
        tvVersion.setText(getString(R.string.version, version + " " + lastUpdate));
    }

    private void uninit() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Both branches use the same locale rules and differ only in the final path segment, terms
        // or policy.
        if(v.getId() == R.id.btnTermsOfService){
            String url = "https://www.vendor.example/gb/terms";
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // The country test comes before the language tests, so Chinese in Taiwan gets the tw
            // page while other Chinese locales keep the gb default. For example, zh-TW gives tw,
            // zh-CN gives gb, and pt-BR reaches the final else and gives gb.
            boolean isTaiwan = country.equals("TW");

            if(isTaiwan){
                url= "https://www.vendor.example/tw/terms";
            }else
            if(language.equalsIgnoreCase("zh")) {
                // falls back to the default page
            }else
            // site paths use country codes rather than ISO 639-1 language codes
            if (language.equalsIgnoreCase("da")) {
                // Some language codes map to a different country path: da gives dk, ja gives jp,
                // ko gives kr.
                url= "https://www.vendor.example/dk/terms";
            } else if (language.equalsIgnoreCase("de")) {
                url= "https://www.vendor.example/de/terms";
            } else if (language.equalsIgnoreCase("en")) {
                url= "https://www.vendor.example/gb/terms";
            } else if (language.equalsIgnoreCase("fr")) {
                url= "https://www.vendor.example/fr/terms";
            } else if (language.equalsIgnoreCase("nl")) {
                url= "https://www.vendor.example/nl/terms";
            } else if (language.equalsIgnoreCase("it")) {
                url= "https://www.vendor.example/it/terms";
            } else if (language.equalsIgnoreCase("es")) {
                url= "https://www.vendor.example/es/terms";
            } else if (language.equalsIgnoreCase("th")) {
                url= "https://www.vendor.example/th/terms";
            } else if (language.equalsIgnoreCase("ja")) {
                url= "https://www.vendor.example/jp/terms";
            } else if (language.equalsIgnoreCase("ko")) {
                url= "https://www.vendor.example/kr/terms";
            }else {
                url= "https://www.vendor.example/gb/terms";
            }

            // `ACTION_VIEW` with an https URI asks the system for an app that can display that
            // page.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }else
        if(v.getId() == R.id.btnPrivacy){
            String url = "https://www.vendor.example/gb/policy";
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // The same rules as the terms branch: TW first, other zh locales fall back to gb, then
            // the language table.
            boolean isTaiwan = country.equals("TW");

            if(isTaiwan){
                url= "https://www.vendor.example/tw/policy";
            }else
            if(language.equalsIgnoreCase("zh")) {
                // falls back to the default page
            }else
            // site paths use country codes rather than ISO 639-1 language codes
            if (language.equalsIgnoreCase("da")) {
                // The same language-to-country path mapping as for terms, with policy pages.
                url= "https://www.vendor.example/dk/policy";
            } else if (language.equalsIgnoreCase("de")) {
                url= "https://www.vendor.example/de/policy";
            } else if (language.equalsIgnoreCase("en")) {
                url= "https://www.vendor.example/gb/policy";
            } else if (language.equalsIgnoreCase("fr")) {
                url= "https://www.vendor.example/fr/policy";
            } else if (language.equalsIgnoreCase("nl")) {
                url= "https://www.vendor.example/nl/policy";
            } else if (language.equalsIgnoreCase("it")) {
                url= "https://www.vendor.example/it/policy";
            } else if (language.equalsIgnoreCase("es")) {
                url= "https://www.vendor.example/es/policy";
            } else if (language.equalsIgnoreCase("th")) {
                url= "https://www.vendor.example/th/policy";
            } else if (language.equalsIgnoreCase("ja")) {
                url= "https://www.vendor.example/jp/policy";
            } else if (language.equalsIgnoreCase("ko")) {
                url= "https://www.vendor.example/kr/policy";
            }else {
                url= "https://www.vendor.example/gb/policy";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Only the up button is handled here; after `onBackPressed`, control still falls
            // through to the superclass call.
            case android.R.id.home:

                onBackPressed();

                break;
        }

        return super.onOptionsItemSelected(item);

    }

    private void findContentView() {
    }

    private void setViewListener() {
    }

}
