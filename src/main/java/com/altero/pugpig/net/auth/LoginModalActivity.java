/*
 * Shows an account login fragment inside a modal screen. onCreate sets the modal layout and a
 * themed dismiss button that closes the activity, and init picks the login fragment from the index
 * passed in the intent and places it in the layout's fragment container.
 */
package com.altero.pugpig.net.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class LoginModalActivity extends AppCompatViewController {

    public static final String AUTH_LOGIN_INDEX = "AUTH_LOGIN_INDEX";


    @Override
    public void init() {
        super.init();

        // Using this activity as a hosting activity for the loginFragment
        int authIndex = getIntent().getIntExtra(AUTH_LOGIN_INDEX, 0);

        // The index picks the fragment name, so index 2 gives "account_existing_subscribers:2";
        // with no extra the index is 0.
        String fragmentName = StringUtils.machineFormat("account_existing_subscribers:%d", authIndex);

        Fragment fragment = FragmentHelper.createFragment(fragmentName);
        // replace swaps out any fragment already in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.modal_login_fragment, fragment)
                .commit();
    }

  @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is finished explicitly after the default back handling.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login_modal);

        ImageView dismissButton = findViewById(R.id.dismiss_modal);
        // The icon takes the theme's settings icon colour, falling back to black when the theme
        // has none.
        PPTheme.setIconForegroundColor(dismissButton,PPTheme.currentTheme().colorForKey("Settings.IconColor", Color.BLACK));
        dismissButton.setOnClickListener(
            v -> this.finish());
  }

}
