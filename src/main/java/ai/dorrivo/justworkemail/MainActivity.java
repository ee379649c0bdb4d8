package ai.dorrivo.justworkemail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.auth.AuthTabIntent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

/** The app's one screen: Capacitor's web view with the Jwe plugin. */
public class MainActivity extends BridgeActivity {
    /** Registered before the activity starts, as the result API requires. */
    private final ActivityResultLauncher<Intent> googleAuth =
        AuthTabIntent.registerActivityResultLauncher(this, this::onGoogleAuth);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(JwePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppVisibility.setResumed(true);
    }

    @Override
    public void onPause() {
        AppVisibility.setResumed(false);
        super.onPause();
    }

    /** Opens Google sign-in in an Auth Tab that returns to the given redirect scheme. */
    public void launchGoogleAuth(Uri url, String scheme) {
        new AuthTabIntent.Builder().build().launch(googleAuth, url, scheme);
    }

    /**
     * The Auth Tab's redirect goes to the waiting sign-in; when none waits (the app was restarted
     * meanwhile), the plugin finishes it from the stored pending state.
     */
    private void onGoogleAuth(AuthTabIntent.AuthResult result) {
        if (result.resultCode != AuthTabIntent.RESULT_OK || result.resultUri == null) return;
        String url = result.resultUri.toString();
        if (OAuthRedirect.deliver(url)) return;
        PluginHandle jwe = bridge == null ? null : bridge.getPlugin("Jwe");
        if (jwe != null) ((JwePlugin) jwe.getInstance()).completeRedirect(url);
    }
}
