/*
 * Shows messages queued in CommunicationTube in the menu's upper panel, one at a time. Activating
 * the menu fetches the first message. updatePanel picks the localization for the device language,
 * falling back to "eng". It builds a plain TextView, an HTML-spanned TextView or a WebView and
 * places it in notificationFrame. The group stays hidden until content is ready, and showPanel
 * reveals it later through parentView's queue. Dismissing removes the shown message by key and
 * fetches the next, and unusable messages are dropped the same way until one shows or none remain.
 */
package com.quameto.android.solitaires;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link QuametoMenu} with a notification panel: messages are shown one at a time
 * and users can dismiss them via a button.
 */
public class MenuWithCommunicationTubePanel extends QuametoMenu implements View.OnClickListener {

    MenuWithCommunicationTubePanel(Context context, @NonNull ViewGroup parentView, MenuTouchEventFilter menuTouchEventFilter) {
        super(context, parentView, menuTouchEventFilter);
    }

    @Override
    public void inflateMenu(@Nullable ViewStub mediumLayoutStub, @Nullable ViewStub largeLayoutStub){
        super.inflateMenu(mediumLayoutStub, largeLayoutStub);
        // Every later method reads these view fields, so inflateMenu has to run before activation,
        // handedness changes or clicks.
        this.notificationGroup = upperPanel.findViewById(R.id.notificationGroup);
        notificationBackground = upperPanel.findViewById(R.id.notificationBackground);
        notificationFrame = upperPanel.findViewById(R.id.notificationFrame);
        this.dismissButton = upperPanel.findViewById(R.id.dismissButton);
        // The panel itself is the listener; onClick checks which view was tapped.
        dismissButton.setOnClickListener(this);
    }

    @Override
    public void onActivated() {
        super.onActivated();
        // The first pending message is re-read on each activation, so a message that was never
        // dismissed appears again.
        showNextNotification();
    }

    @Override
    void setLeftHandled(boolean leftHandled) {
        super.setLeftHandled(leftHandled);
        if (menu == null) return;
        // 180 degrees mirrors the frame and button for left-handed use, and 0 restores them.
        final float rotationForHand = leftHandled ? 180f : 0f;
        notificationFrame.setRotationY(rotationForHand);
        dismissButton.setRotationY(rotationForHand);
    }

    @Override
    public void onCollapsed() {
        super.onCollapsed();
        // Once collapsed, the group reappears only through a later showPanel.
        notificationGroup.setVisibility(View.GONE);
    }

    private void showNextNotification() {
        // A null entry makes updatePanel hide the group.
        this.entry = CommunicationTube.communicationTube.getFirstMessage();
        updatePanel();
    }

    private void updatePanel() {
        Map.Entry<String, CommunicationTube.message> curEntry = this.entry;
        if (curEntry == null) {
            setViewWithInfo(null);
            return;
        }
        final CommunicationTube.message msg = curEntry.getValue();
        // The device language is compared as a three-letter ISO 639-2 code such as "rus", the same
        // form as the "eng" fallback.
        final CommunicationTube.localized localized = getMessageForLanguage(msg.localizations, Locale.getDefault().getISO3Language());
        AdWhirlUtil.NonFatalError.checkAndReportIf(localized == null);
        // With no usable localization the message is removed as if dismissed and the next one is
        // tried at once.
        if (localized == null) {
            setViewWithInfo(null);
            dismissMessage();
            return;
        }
        // Text formats are revealed at once, while html is revealed only from onPageFinished.
        switch (localized.format) {
            case text: {
                TextView tv = new TextView(context);
                tv.setText(localized.content);
                setViewWithInfo(tv);
                showPanel();
                break;
            }
            case spanned: {
                // The content is parsed as HTML markup into styled spans before it is set on the
                // TextView.
                SpannableString spannableString = new SpannableString(Utils.fromHtmlCompat(localized.content));
                TextView tv = new TextView(context);
                tv.setText(spannableString, TextView.BufferType.SPANNABLE);
                setViewWithInfo(tv);
                showPanel();
                break;
            }
            case html:
                // The group stays invisible while the page loads, so an empty frame is never
                // shown.
                notificationGroup.setVisibility(View.INVISIBLE);
                WebView wv = new WebView(context);
                WebSettings ws = wv.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setDefaultTextEncodingName("utf-8");
                wv.setBackgroundColor(Color.TRANSPARENT);
                wv.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished (WebView view, String url) {
                        super.onPageFinished(view,url);
                        showPanel();
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading (WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AdWhirlUtil.NonFatalError.collectReport(e);
                        }
                        return true;
                    }
                });
                setViewWithInfo(wv);
                wv.loadDataWithBaseURL(null, localized.content, "text/html", "UTF-8", null);
                break;
            // An unrecognized format is dropped like a missing localization.
            default:
                setViewWithInfo(null);
                dismissMessage();
                return;
        }
        // A null filter clears any tint left from the previous message; an unparseable color is
        // reported and also leaves the background untinted.
        PorterDuffColorFilter csf = null;
        if (msg.tint != null) {
            try {
                // SRC_IN keeps the background's alpha but replaces its color, e.g. "#FF0000"
                // paints the shape solid red.
                csf = new PorterDuffColorFilter(Color.parseColor(msg.tint), PorterDuff.Mode.SRC_IN);
            } catch (Throwable err) {
                AdWhirlUtil.NonFatalError.collectReport(err);
            }
        }
        notificationBackground.setColorFilter(csf);
    }

    /**
     * Returns an exact language match as soon as one is found, otherwise the last "eng" candidate
     * seen, otherwise null; e.g. "deu" against [eng, fra] yields the eng entry.
     */
    private CommunicationTube.localized getMessageForLanguage(ArrayList<CommunicationTube.localized> localizations, String language) {
        CommunicationTube.localized alternative = null;
        for (CommunicationTube.localized candidate : localizations) {
            if (language.equals(candidate.language)) {
                return candidate;
            }
            if ("eng".equals(candidate.language)) {
                alternative = candidate;
            }
        }
        // fall back to english if there is no exact language match
        return alternative;
    }

    /**
     * The message currently shown, or null; its key is what dismissMessage removes.
     */
    private Map.Entry<String, CommunicationTube.message> entry;
    private FrameLayout notificationFrame;
    private View notificationGroup;
    private AppCompatButton dismissButton;
    private ImageView notificationBackground;

    @Override
    public void onClick(View v) {
        final boolean isDismissButton = v == dismissButton;
        if (isDismissButton) {
            dismissMessage();
        }
    }

    /**
     * With a null entry nothing is removed and the first pending message is simply read again.
     */
    private void dismissMessage() {
        final Map.Entry<String, CommunicationTube.message> curEntry = this.entry;
        if (curEntry != null) {
            CommunicationTube.communicationTube.removeSeenMessage(curEntry.getKey());
        }
        showNextNotification();
    }

    private void setViewWithInfo(@Nullable View child) {
        // Clearing first keeps exactly one content view in the frame.
        notificationFrame.removeAllViews();
        // GONE when there is nothing to show; INVISIBLE otherwise, so the group is laid out but
        // not seen until showPanel.
        notificationGroup.setVisibility(child == null ? View.GONE : View.INVISIBLE);
        if (child == null) {
            return;
        }
        if (child instanceof WebView) {
            // web views fill the frame directly, other views get wrapped in a scroll view
            notificationFrame.addView(child, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        // Scrollbars stay visible instead of fading, so long text visibly scrolls.
        final ScrollView scrollableContentParent = new ScrollView(context);
        scrollableContentParent.setScrollbarFadingEnabled(false);
        notificationFrame.addView(scrollableContentParent, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        scrollableContentParent.addView(child, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showPanel() {
        // Posting defers the reveal to parentView's message queue, after the content view has been
        // added and a layout requested.
        parentView.post(()->{
            final View g = notificationGroup;
            g.requestLayout();
            g.setVisibility(View.VISIBLE);
        });
    }
}
