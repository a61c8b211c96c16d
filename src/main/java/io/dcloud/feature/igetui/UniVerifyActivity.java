/*
 * Shows the one-click login sheet styled from a JSON string in the launching intent, and turns
 * each user action into a local broadcast: close or back sends a cancel and finishes, the login
 * button runs GYManager's eLogin and broadcasts its response, the other-login button and each
 * added button send their own actions, and destruction sends a page-closed action. Every style
 * image falls back to a bundled placeholder when its path is empty or names no file.
 */
package io.dcloud.feature.igetui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one-click login page that GeTuiOAuthService opens: it tells the service what the user does
 * through local broadcasts, and stays open until the service closes it.
 */
public class UniVerifyActivity extends Activity implements View.OnClickListener {
    /**
     * Action strings the listening side must match exactly; ACTION_3RD also serves as the extra
     * key for the tapped button's callback id.
     */
    private static final String ACTION_3RD = "3rd_party_login_click";
    private static final String ACTION_RESULT = "login_result";
    private static final String ACTION_CANCEL = "user_cancelled";
    private static final String ACTION_OTHER_LOGIN = "other_login_click";
    private static final String ACTION_PAGE_CLOSE = "login_page_closed";

    /**
     * Assigned in onCreate, so getPrivacyTermsCheckState needs the page to be created first.
     */
    private CheckBox mPrivacyTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dcloud_univerify_activity);
        // With fullScreen the window fills the screen height; otherwise it is only as tall as its
        // content, pinned to the bottom by the gravity below.
        boolean fullScreen = getIntent().getBooleanExtra("fullScreen", false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        // An empty style is the default, so missing or malformed style text leaves every image at
        // its placeholder.
        JSONObject style = new JSONObject();
        String styleText = getIntent().getStringExtra("uni_verify_style");
        try {
            if (styleText != null) {
                style = new JSONObject(styleText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((ImageView) findViewById(R.id.univerify_background)).setImageDrawable(
                image(style.optString("backgroundImage"), R.drawable.univerify_placeholder_background));
        ((ImageView) findViewById(R.id.univerify_icon)).setImageDrawable(
                image(path(style, "icon", "path"), R.drawable.univerify_placeholder_icon));
        ImageView close = findViewById(R.id.univerify_close);
        close.setImageDrawable(image(path(style, "closeIcon", "path"), R.drawable.univerify_placeholder_close));
        close.setOnClickListener(this);
        // The checked state must be added first: StateListDrawable picks the first matching state
        // set, and the empty set matches every state.
        StateListDrawable box = new StateListDrawable();
        box.addState(new int[]{android.R.attr.state_checked},
                image(path(style, "privacyTerms", "checkedImage"), R.drawable.univerify_placeholder_checked));
        box.addState(new int[0],
                image(path(style, "privacyTerms", "uncheckedImage"), R.drawable.univerify_placeholder_unchecked));
        mPrivacyTerms = findViewById(R.id.univerify_privacy_terms);
        mPrivacyTerms.setButtonDrawable(box);
        findViewById(R.id.univerify_login).setOnClickListener(this);
        findViewById(R.id.univerify_other_login).setOnClickListener(this);
        LinearLayout buttons = findViewById(R.id.univerify_buttons);
        // Each object in buttons.list becomes an ImageButton whose tag holds the entry's
        // callbackId; other entries are skipped.
        JSONObject buttonsStyle = style.optJSONObject("buttons");
        JSONArray list = buttonsStyle == null ? null : buttonsStyle.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null) {
                ImageButton button = new ImageButton(this);
                button.setImageDrawable(image(entry.optString("iconPath"), R.drawable.univerify_placeholder_button));
                button.setTag(entry.optString("callbackId"));
                button.setOnClickListener(this);
                buttons.addView(button);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Views are told apart by id; the added ImageButtons get no id here, so they reach the
        // last branch.
        if (id == R.id.univerify_close) {
            cancel();
        } else if (id == R.id.univerify_login) {
            // Success and failure send the same action carrying the SDK's response; the page stays
            // open either way.
            GYManager.getInstance().eLogin(new GyCallBack() {
                @Override
                public void onSuccess(GYResponse response) {
                    broadcast(new Intent(ACTION_RESULT).putExtra("gy_response", response));
                }

                @Override
                public void onFailed(GYResponse response) {
                    broadcast(new Intent(ACTION_RESULT).putExtra("gy_response", response));
                }
            });
        } else if (id == R.id.univerify_other_login) {
            broadcast(new Intent(ACTION_OTHER_LOGIN));
        } else {
            // The tag is the callbackId set in onCreate; optString made it "" when the entry had
            // none.
            broadcast(new Intent(ACTION_3RD).putExtra(ACTION_3RD, (String) v.getTag()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close icon: a cancel broadcast, then finish.
        cancel();
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, whether after cancel, after another finish or on recreation, so
        // listeners get it once per instance.
        broadcast(new Intent(ACTION_PAGE_CLOSE));
        super.onDestroy();
    }

    public boolean getPrivacyTermsCheckState() {
        return mPrivacyTerms.isChecked();
    }

    private void cancel() {
        // Sent before finish, so listeners get the cancel ahead of the page-closed action from
        // onDestroy.
        broadcast(new Intent(ACTION_CANCEL));
        finish();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String path(JSONObject style, String name, String key) {
        JSONObject item = style.optJSONObject(name);
        // A missing object gives "", which image() turns into the placeholder.
        return item == null ? "" : item.optString(key);
    }

    /**
     * The image at path, or the placeholder where path is empty or names no image file.
     */
    private Drawable image(String path, int placeholder) {
        // createFromPath can still return null for a file that is not a decodable image, hence the
        // second check.
        Drawable drawable = !TextUtils.isEmpty(path) && new File(path).isFile() ? Drawable.createFromPath(path) : null;
        return drawable != null ? drawable : getDrawable(placeholder);
    }
}
