/*
 * Login screen whose choices only record a provider code and then move on to HomeActivity. Each
 * social button dims itself, stores "gg", "fb" or "vk" under "userLogged" in AE.setted, and opens
 * home. The "more" link reveals another button, and that button's confirmation dialog either hides
 * it again or stores "ae". The new-account link instead sets a sign-up address as HomeActivity's
 * deep link and opens home without the login flag.
 */
package com.ralvivo.aliexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralvivo.aliexplorer.utils.AE;

public class LoginActivity extends BaseActivity {

    private Button btn_login;
    private TextView btnMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        StartBgAnimation(findViewById(R.id.login_layout));

        Button loginGG = findViewById(R.id.loginGG);
        loginGG.setOnClickListener(view -> {
            setAlpha(loginGG);
            AE.setted.putString("userLogged", "gg").apply();
            openHome();
        });
        Button loginFB = findViewById(R.id.loginFB);
        loginFB.setOnClickListener(view -> {
            setAlpha(loginFB);
            AE.setted.putString("userLogged", "fb").apply();
            openHome();
        });
        Button loginVK = findViewById(R.id.loginVK);
        loginVK.setOnClickListener(view -> {
            setAlpha(loginVK);
            AE.setted.putString("userLogged", "vk").apply();
            openHome();
        });

        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(view -> alertAutomaticLogin());
        btnMore = findViewById(R.id.loginMore);
        // The link hides itself, and btn_login fades in from alpha 0 to 1 over 300 ms.
        btnMore.setOnClickListener(view -> {
            btnMore.setVisibility(View.GONE);
            btn_login.setAlpha(0f);
            btn_login.setVisibility(View.VISIBLE);
            btn_login.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
        });

        TextView btnNewAccount = findViewById(R.id.btn_login_newaccount);
        // Hides the social buttons and swaps the two highlight tints before setting the deep link.
        // It calls openHomeFunction directly, so HomeActivity.fromLoginScreen is not set on this
        // path.
        btnNewAccount.setOnClickListener(v -> {
            findViewById(R.id.login_social_buttons_linearlayout).setVisibility(View.GONE);
            findViewById(R.id.ttl_login_signin).setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));
            findViewById(R.id.login_social_buttons_linearlayout_newaccount).setVisibility(View.VISIBLE);
            btnNewAccount.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimaryDark));
            HomeActivity.urlFromDeeplink = "https://a.aliexpress.com/_dVMTcQ1";
            openHomeFunction();
        });
    }

    //ALERT to AUTOMATIC LOGIN
    private void alertAutomaticLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(getResources().getString(R.string.ttl_dialog_confirmation));
        builder.setMessage(getResources().getString(R.string.txt_login_social_confirmation) + " " + getResources().getString(R.string.txt_login_social) + ".");
        builder.setPositiveButton(getResources().getString(R.string.txt_login_social_account),
                (dialog, which) -> {
                    btnMore.setVisibility(View.VISIBLE);
                    btn_login.setVisibility(View.GONE);
                });
        builder.setNegativeButton(getResources().getString(R.string.ttl_aliexpress),
                (dialog, which) -> {
                    setAlpha(btn_login);
                    AE.setted.putString("userLogged", "ae").apply();
                    openHome();
                });
        builder.show();
    }

    //SET BUTTON ALPHA
    private void setAlpha(View view) {
        view.animate().alpha(0.5f).setDuration(500).setInterpolator(new AccelerateInterpolator()).start();
    }

    //OPEN HOME ACTIVITY AFTER LOGIN
    private void openHome() {
        // Marks HomeActivity as reached from this screen before it is started.
        HomeActivity.fromLoginScreen = true;
        openHomeFunction();
    }

    //OPEN HOME
    private void openHomeFunction() {
        // The 300 ms delay lets the 500 ms dimming start before the screen changes. CLEAR_TOP
        // closes any activities above an existing HomeActivity in the task, and finish() takes
        // this screen off the back stack.
        handler.postDelayed(() -> {
            Intent intent = new Intent(getBaseContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }, 300);
    }

}
