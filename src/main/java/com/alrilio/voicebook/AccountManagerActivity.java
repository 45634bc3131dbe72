/*
 * Shows the account screen, whose one account row is visible only while the preferences file
 * "VoiceBookSharedData" holds a "key_token_implicit" token. Tapping the row opens a bottom popup
 * menu, built on first use and then reused, with unbind, switch and cancel buttons. Unbinding
 * deletes the token and the user id from the same preferences and hides the row. Switching starts
 * TYLoginActivity on top of this screen. The popup is dismissed in onDestroy if it was ever
 * created.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrilio.voicebook.tianyi.TYLoginActivity;
import com.alrilio.widget.TextToast;

public class AccountManagerActivity extends Activity {

    /**
     * Created lazily by alertOperateDialog and kept for the activity's lifetime; it stays null
     * until the row is first tapped.
     */
    private PopupWindow tyAccountMenu;
    private View ty_account;
    private SharedPreferences preference;
    private TextToast toast;
    
    OnClickListener tyAccountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            alertOperateDialog();
        }
    };

    /**
     * Builds the menu only on the first call; later calls show the same window again at the bottom
     * of the decor view. The button listeners read tyAccountMenu, which is assigned at the end of
     * the build block, before any click can arrive.
     */
    private void alertOperateDialog() {
        if (tyAccountMenu == null) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.account_operate_menu, null);
            ImageView iv_icon = (ImageView) layout.findViewById(R.id.iv_icon);
            TextView tv_name = (TextView) layout.findViewById(R.id.tv_name);
            Button btn_unbind = (Button) layout.findViewById(R.id.btn_unbind);
            Button btn_switch_account = (Button) layout.findViewById(R.id.btn_switch_account);
            Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);

            btn_unbind.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tyAccountMenu.dismiss();
                    unbindTyAccount();
                    toast.showLongToast("已退出账号!");
                    // The row is hidden here directly because its visibility is otherwise decided
                    // only in onCreate.
                    ty_account.setVisibility(View.GONE);
                }
            });

            btn_switch_account.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tyAccountMenu.dismiss();
                    switchTyAccount();
                }
            });

            btn_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tyAccountMenu.dismiss();
                }
            });

            // The layout has to be focusable in touch mode to receive key events, so the back key
            // handled below closes the menu.
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);
            layout.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        tyAccountMenu.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            // The last argument makes the popup focusable, which lets its content get the back key
            // handled above.
            tyAccountMenu = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            tyAccountMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_menu_bg));
        }
        tyAccountMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
    
    /**
     * Counts as logged in whenever any token string is stored; its content is not checked.
     */
    private boolean hasLoginTYAccount() {
        SharedPreferences preference = getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
        return (preference.getString("key_token_implicit", null) != null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_list);
        
        initData();
        initComponents();
    }

    private void initComponents() {
        toast = new TextToast(this);
        ty_account = findViewById(R.id.layout_ty_account);
        ty_account.setOnClickListener(tyAccountClickListener);
        if (!hasLoginTYAccount()) {
            ty_account.setVisibility(View.GONE);
        }
        ImageButton btnBack = (ImageButton) findViewById(R.id.id_btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        preference = getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
    }

    /**
     * This activity stays on the back stack, and the row is not re-checked on return because
     * hasLoginTYAccount runs only from onCreate.
     */
    private void switchTyAccount() {
        startActivity(new Intent(AccountManagerActivity.this, TYLoginActivity.class));
    }

    /**
     * Two separate edits, each committed synchronously; hasLoginTYAccount looks only at the token
     * key.
     */
    private void unbindTyAccount() {
        preference.edit().remove("key_token_implicit").commit();
        preference.edit().remove("key_ty_user_id").commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a showing popup window from outliving the activity.
        if (tyAccountMenu != null) {
            tyAccountMenu.dismiss();
        }
    }

}
