package com.valteno.android.weatherradio.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valteno.android.pushlib.PushManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubhost.AppRunner;
import stubhost.Phone;
import unnamed.PrefsHelper;

/** The settings jobs (16-20), run as the user does from the footer's settings button. */
@RunWith(AppRunner.class)
public class SettingsTest {
    private Phone phone;

    @Before
    public void launchAsReturningUser() {
        // What the welcome writes when it is done.
        PrefsHelper.setLastTutorialVersion(1);
        phone = new Phone();
        phone.launch(null);
        phone.tap("\"Settings\"");
    }

    private String text(String name) {
        return ((TextView) phone.find(name)).getText().toString();
    }

    @Test
    public void menuOpensEachPage() {
        assertEquals("Settings", text("titleTextView"));
        phone.tap("\"Support\"");
        phone.tap("\"Email\"");
        Intent email = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@valteno.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String diagnostics = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(diagnostics, diagnostics.contains("Registered Device: " + PushManager2.getInstance().getDeviceId() + "\n"));
        assertTrue(diagnostics, diagnostics.contains("Background Tracking: Off\n"));
        phone.tap("\"Twitter\"");
        assertEquals("http://twitter.com/valtenoweather", shadowOf(phone.app).getNextStartedActivity().getDataString());

        phone.tap("\"Terms & Conditions\"");
        assertTrue(text("textView").startsWith("Terms and Conditions"));
        phone.back();
        phone.tap("\"Privacy Policy\"");
        assertTrue(text("textView").startsWith("Privacy Policy"));
        phone.back();
        phone.tap("\"Acknowledgements\"");
        assertEquals("file:///android_asset/html/wdt_acknowledgements.html",
                shadowOf((WebView) phone.find("webView")).getLastLoadedUrl());
        phone.back();
        phone.back();
        phone.tap("\"Lightning Safety\"");
        assertTrue(text("textView").startsWith("Lightning Safety"));
        phone.back();
        phone.tap("\"Registration\"");
        assertEquals("Strike registered to\nunknown", text("registrationInfo"));
    }
}
