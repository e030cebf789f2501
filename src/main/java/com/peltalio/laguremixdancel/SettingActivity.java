package com.peltalio.laguremixdancel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltalio.laguremixdancel.dialog.ThemeDialog;
import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

/**
 * Settings screen: theme selection, number of recently played items, equalizer and app version.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener  {

    private TextView titleView;
    private Spinner spinner;

    private ArrayAdapter adapter;
    private TextView aboutView;
    private View themeView;

    public void applyStoredTheme(){
        int curTheme = PlaybackPrefs.getTheme(this);
        if (curTheme < 0){
            curTheme = 0;
            PlaybackPrefs.setTheme(this, curTheme);
        }
        AppUtils.setAppTheme(this, curTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyStoredTheme();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setUpViews();

        /**
         * Create the theme dialog; a newly selected theme is stored, the screen is recreated
         * and the change is broadcast.
         */
        themeDialog = new ThemeDialog (this);
        themeDialog.setThemeSelectionListener(new ThemeDialog.ThemeSelectionListener() {

            @Override
            public void onThemeSelected(int theme) {

                if (theme != PlaybackPrefs.getTheme(SettingActivity.this) ){
                    PlaybackPrefs.setTheme(SettingActivity.this, theme);
                    recreate();

                    Intent intent = new Intent("com.peltalio.laguremixdancel.UPDATE_THEME");
                    sendBroadcast(intent);
                }
            }
        });

        themeView.setBackgroundResource(themeCircles[PlaybackPrefs.getTheme(this)]);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private ThemeDialog themeDialog;

    private final int[] themeCircles = {
            R.drawable.bg_circle_theme1, R.drawable.bg_circle_theme2,
            R.drawable.bg_circle_theme3, R.drawable.bg_circle_theme4,
            R.drawable.bg_circle_theme5, R.drawable.bg_circle_theme6,
            R.drawable.bg_circle_theme7, R.drawable.bg_circle_theme8,
            R.drawable.bg_circle_theme9, R.drawable.bg_circle_theme10
    };

    protected void setUpViews(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = (TextView)toolbar.findViewById(R.id.myTextViewTitle);
        titleView.setText(getString(R.string.settings));

        aboutView = (TextView) findViewById(R.id.myTextViewAbout);
        themeView = findViewById(R.id.myViewCurTheme);

        findViewById(R.id.myLayoutQuantityRecently).setOnClickListener(this);
        findViewById(R.id.myLayoutTheme).setOnClickListener(this);
        findViewById(R.id.myLayoutEqualizer).setOnClickListener(this);

        spinner = (Spinner) findViewById(R.id.mySpinner);
        adapter = new ArrayAdapter<String>(this, R.layout.simple_text_adapter, R.id.myTextViewTitle, quantityOptions);
        spinner.setAdapter(adapter);

        for(int i=0; i<quantityOptions.length;i++){
            if((PlaybackPrefs.getRecentQuantity(this)+"").equals(quantityOptions[i])){
                selectedQuantityIndex = i;
                break;
            }
        }
        spinner.setSelection(selectedQuantityIndex, true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PlaybackPrefs.setRecentQuantity(SettingActivity.this, Integer.parseInt(quantityOptions[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version != null){
                aboutView.setText("Version: " + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private String[] quantityOptions = {"10","20","25","30", "40","50"};
    private int selectedQuantityIndex = 0;


    private void openEqualizer(){
        Intent intent=new Intent(this,EqualizerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.myLayoutQuantityRecently:
                spinner.performClick();
                break;
            case R.id.myLayoutTheme:
                themeDialog.show();
                themeDialog.refreshSelection();
                break;
            case R.id.myLayoutEqualizer:
                openEqualizer();
                break;
        }
    }
}
