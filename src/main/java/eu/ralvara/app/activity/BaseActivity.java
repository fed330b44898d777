package eu.ralvara.app.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.DiagnosticsFragment;

/**
 * Hosts one screen, chosen by the extra "fragment" ("diagnostics"), outside the main screen; the
 * home button closes it.
 */
public class BaseActivity extends ServiceConnectedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            Fragment fragment = null;
            if ("diagnostics".equals(getIntent().getStringExtra("fragment"))) {
                fragment = new DiagnosticsFragment();
            }
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment, getIntent().getStringExtra("fragment"))
                        .commit();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
