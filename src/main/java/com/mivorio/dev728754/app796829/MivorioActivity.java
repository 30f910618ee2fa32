package com.mivorio.dev728754.app796829;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;

/**
 * Base of the app's screens: applies the detail style, sets the content through the
 * {@link #setContentView()} hook, shows the action bar with its Up arrow as the hooks say, goes Up
 * to the parent screen and calls {@link #onDelayedAdLoad()} once the screen has settled.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int detailOverridesResId = getDetailOverridesResId();
        if (detailOverridesResId != 0) {
            getTheme().applyStyle(detailOverridesResId, true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue color = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, color, true);
            getWindow().setStatusBarColor(color.data);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String parentClassName : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(parentClassName))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Sets the screen's content view; called from onCreate once the style is applied. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The style applied over the theme; detail screens get the unpinned one without image. */
    protected int getDetailOverridesResId() {
        return isDetailActivity() ? R.style.DetailOverrides_UnpinnedNoImage : 0;
    }

    /** Whether the screen colours the status bar with the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the action bar shows an Up arrow to the parent screen. */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Class names of the parent screen that Up goes to, the first that loads. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once, a moment after the screen was created, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether the app's theme is of the given kind, e.g. "material", by its name.
     */
    public static class ThemeChecker {
        public boolean isThemeEnabled(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(themeName.toLowerCase());
        }
    }
}
