/*
 * Applies the app's theme and localized strings to the audio player library's views as the library
 * reports each one created. It also passes library requests back to the app: deep links, opening
 * the player, the notification tap target and artwork loading. The view callbacks look up colours,
 * images and text styles by dotted theme key and pass them to small private helpers. The helpers
 * skip any colour equal to the theme's unset value and any image resource of zero, so the layout's
 * own look stays. All styling reads the one theme captured at construction, and artwork is
 * returned through a handler callback rather than a return value.
 */
package com.altero.pugpig.sounds;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.google.android.material.slider.Slider;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.RunnableWith;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements the library's UIEventListener together with AudioUIEventListener; SectionActionWindow
 * reaches onSectionActionsPopupCreated by casting the library's registered listener to this class.
 */
public class PPAudioUIEventListener implements UIEventListener, AudioUIEventListener {

    /**
     * Fetched once in the constructor and read by every helper and callback, so this instance
     * keeps using the theme that was current when it was built.
     */
    private final PPTheme theme;

    public PPAudioUIEventListener() {
        super();
        theme = PPTheme.currentTheme();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helpers

    private void setPopupText(AudioActions popup,
                              String playNow, String playNext, String addQueue) {
        // Sets each of the three queue buttons' label and content description to the same string,
        // so screen readers announce what is shown; callers pass article, edition or section
        // wording.
        Button playNowButton = popup.getPlayNowButton();
        playNowButton.setText(playNow);
        playNowButton.setContentDescription(playNow);
        Button playNextButton = popup.getPlayNextButton();
        playNextButton.setText(playNext);
        playNextButton.setContentDescription(playNext);
        Button addQueueButton = popup.getAddToQueueButton();
        addQueueButton.setText(addQueue);
        addQueueButton.setContentDescription(addQueue);
    }

    /**
     * Shared by history and queued cells: paints the cell container, then styles the four text
     * views against that same cell colour, with the title at 16 and subtitle, separator and
     * duration at 10.
     */
    private void themeAudio(AudioViewHolder vh) {
        themeBackground(vh.getContainer(), "AudioPlayer.Tracklist.Cell.BackgroundColor");

        // Read raw, so an unset colour reaches styleTextViewWithName as the unset value itself,
        // unlike themeButton, which maps it to 0.
        int textBg = theme.colorForKey("AudioPlayer.Tracklist.Cell.BackgroundColor");
        theme.styleTextViewWithName(vh.getTitle(), "AudioPlayer.Tracklist.Cell.Title", 16, textBg);
        theme.styleTextViewWithName(vh.getSubtitle(), "AudioPlayer.Tracklist.Cell.Subtitle", 10, textBg);
        theme.styleTextViewWithName(vh.getSeparator(), "AudioPlayer.Tracklist.Cell.Subtitle", 10, textBg);
        theme.styleTextViewWithName(vh.getDuration(), "AudioPlayer.Tracklist.Cell.Duration", 10, textBg);

        vh.getImage().setContentDescription(
                StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_image", ""));
    }

    // 65793 is the theme's value for an unset colour.
    private void themeBackground(View view, String color) {
        int bg = theme.colorForKey(color);
        // Leaving the background untouched when the key is unset keeps whatever the layout already
        // defined.
        if (bg != 65793) view.setBackgroundColor(bg);
    }

    /**
     * Puts the themed icon in the left compound-drawable slot only when the key maps to a non-zero
     * resource, then applies the named button style; an unset background colour is handed on as 0
     * instead of the unset value.
     */
    private void themeButton(Button button, String image, String style, int textBg) {
        int img = theme.imageForKey(image);
        if (img != 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
        }
        theme.styleButtonWithName(button, style, textBg == 65793 ? 0 : textBg, false);
    }

    /**
     * A null text keeps the button's current label, and the content description is copied from
     * whatever label remains afterwards, so it must follow the setText step.
     */
    private void themeButton(Button button, String text, String image, String style, int textBg) {
        if (text != null) {
            button.setText(text);
        }
        button.setContentDescription(button.getText());
        themeButton(button, image, style, textBg);
    }

    /**
     * Derives both keys from one base name, e.g. "AudioPlayer.Control.PlayButton" becomes
     * "AudioPlayer.Control.PlayButton.Image" and "AudioPlayer.Control.PlayButton.TintColor".
     * SRC_ATOP recolours only where the icon already has pixels, keeping its shape and
     * transparency.
     */
    private void themeImageButton(ImageButton button, String baseName, String description) {
        String imageName = String.format("%s.Image", baseName);
        int imageRes = theme.imageForKey(imageName);
        if (imageRes != 0) {
            button.setImageResource(imageRes);
        }
        String tintName = String.format("%s.TintColor", baseName);
        int tint = theme.colorForKey(tintName);
        if (tint != 65793) {
            button.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP));
        }
        // Set unconditionally, so whatever description the caller passes replaces the layout's
        // one.
        button.setContentDescription(description);
    }

    /**
     * Unlike themeImageButton this takes full keys and resolves the image through
     * imageForResourceName rather than imageForKey; a zero result keeps the current image, and the
     * description is always overwritten, so passing null clears it.
     */
    private void themeImageView(ImageView imageView, String image, String tint, String description) {
        int imageRes = theme.imageForResourceName(image);
        if (imageRes != 0) imageView.setImageResource(imageRes);
        int tintColour = theme.colorForKey(tint);
        if (tintColour != 65793) {
            imageView.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColour, BlendModeCompat.SRC_ATOP));
        }
        imageView.setContentDescription(description);
    }

    private void themeTextView(TextView textView, String text, String style, float textSize, int textBg) {
        // The displayed text doubles as the spoken description.
        themeTextView(textView, text, text, style, textSize, textBg);
    }

    private void themeTextView(TextView textView, String text, String description, String style, float textSize, int textBg) {
        // A null text leaves the current text in place while the description and style are still
        // applied.
        if (text != null) {
            textView.setText(text);
        }
        textView.setContentDescription(description);
        theme.styleTextViewWithName(textView, style, textSize, textBg);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides

    @Override
    public PendingIntent getAudioNotificationPendingIntent() {
        // Tapping the notification opens AudioPlayerViewController; with request code 0 and
        // FLAG_CANCEL_CURRENT, each call cancels any earlier matching PendingIntent and returns a
        // new one.
        Intent intent = new Intent(Application.context(), AudioPlayerViewController.class);
        return PendingIntent.getActivity(Application.context(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText() {
        // Wording for the clear-all dialog; each string is looked up when its method is called,
        // not when this object is created.
        return new AudioPlayerFragment.AlertDialogText() {
            @Override
            public String message() {
                return StringUtils.getLocalizedString("audioplayer_clear_all_alert_title", "");
            }

            @Override
            public String positive() {
                return StringUtils.getLocalizedString("audioplayer_clear_all_alert_confirm", "");
            }

            @Override
            public String negative() {
                return StringUtils.getLocalizedString("audioplayer_clear_all_alert_cancel", "");
            }
        };
    }

    /**
     * This and the two methods below supply no fallback drawable, returning null for cell,
     * full-player and mini-player artwork.
     */
    @Override
    public Drawable getFallbackAudioViewHolderImage() {
        return null;
    }

    @Override
    public Drawable getFallbackNowPlayingImage() {
        return null;
    }

    @Override
    public Drawable getFallbackNowPlayingMiniImage() {
        return null;
    }

    @Override
    public String getQueuedHeaderSubtitle(int count, String timeRemaining) {
        String upNext = "";
        // A count of zero or less gives an empty string, so no count or time text is built.
        if (count < 1) return upNext;

        // The plural form chosen for count becomes part of the key, so one
        // "audioplayer_number_of_tracks_" string is needed per plural form the rule can return.
        String plural = StringUtils.getLocalisableQuantityString(R.plurals.plural_rule, count);
        String numberOfTracks = StringUtils.getLocalizedString(
                String.format("audioplayer_number_of_tracks_%s", plural), "%s");
        // %s accepts the int count; if the lookup returns its "%s" second argument, a count of 3
        // gives "3".
        upNext = String.format(numberOfTracks, count);

        String subtitle = StringUtils.getLocalizedString("audioplayer_header_subtitle_up_next", "%s %s");
        // If this lookup also returns its "%s %s" second argument, upNext "3" and timeRemaining
        // "12 min" give "3 12 min".
        return String.format(subtitle, upNext, timeRemaining);
    }

    @Override
    public AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText() {
        // Positive is the keep-queue label and negative the clear-queue label, so the dialog's
        // buttons must map to them in that order.
        return new AudioPlayerFragment.AlertDialogText() {
            @Override
            public String message() {
                return StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_alert_message", "");
            }

            @Override
            public String positive() {
                return StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_alert_keep_queue", "");
            }

            @Override
            public String negative() {
                return StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_alert_clear_queue", "");
            }
        };
    }

    @Override
    public void handleUrl(Context context, String userUrl) {
        // The string is parsed into a Uri and sent through the app delegate's deep-link handling;
        // the cast requires the application delegate to be an AppDelegate.
        AppDelegate delegate = (AppDelegate)Application.delegate();
        delegate.handleDeepLink(Uri.parse(userUrl));
    }

    @Override
    public void onActionsBottomSheetCreated(final AudioActionsBottomSheet bottomSheet) {
        // Paints the sheet, then uses the same key's colour as the text background for all six
        // buttons; each gets its label, its left icon and the shared button style, with the label
        // copied to its content description.
        themeBackground(bottomSheet.getContentView(), "AudioPlayer.Actions.BackgroundColour");

        // Background colour.
        int backgroundColor = theme.colorForKey("AudioPlayer.Actions.BackgroundColour");

        // Play Now.
        themeButton(bottomSheet.getPlayNowButton(),
                StringUtils.getLocalizedString("audioplayer_play_article_now", ""),
                "AudioPlayer.Actions.PlayNow.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);

        // Play Next.
        themeButton(bottomSheet.getPlayNextButton(),
                StringUtils.getLocalizedString("audioplayer_play_article_next", ""),
                "AudioPlayer.Actions.PlayNext.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);

        // Add To Queue.
        themeButton(bottomSheet.getAddToQueueButton(),
                StringUtils.getLocalizedString("audioplayer_add_article_to_queue", ""),
                "AudioPlayer.Actions.AddToQueue.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);

        // Go To Queue.
        themeButton(bottomSheet.getGoToQueueButton(),
                StringUtils.getLocalizedString("audioplayer_go_to_queue", ""),
                "AudioPlayer.Actions.GoToQueue.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);

        // Share URL.
        themeButton(bottomSheet.getShareButton(),
                StringUtils.getLocalizedString("audioplayer_share_url", ""),
                "AudioPlayer.Actions.ShareUrl.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);

        // Go To URL.
        themeButton(bottomSheet.getUrlButton(),
                StringUtils.getLocalizedString("audioplayer_go_to_url", ""),
                "AudioPlayer.Actions.GoToUrl.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);
    }

    @Override
    public void onActionsPopupCreated(AudioActionsPopupWindow popupWindow) {
        // Labels go through setPopupText first because the first three themeButton calls below
        // pass no text; go-to-queue is labelled by themeButton itself. Only four buttons are
        // styled here, against six in the bottom sheet.
        setPopupText(popupWindow,
                StringUtils.getLocalizedString("audioplayer_play_article_now", ""),
                StringUtils.getLocalizedString("audioplayer_play_article_next", ""),
                StringUtils.getLocalizedString("audioplayer_add_article_to_queue", ""));

        themeBackground(popupWindow.getContentView(), "AudioPlayer.Actions.BackgroundColour");

        int backgroundColor = theme.colorForKey("AudioPlayer.Actions.BackgroundColour");
        themeButton(popupWindow.getPlayNowButton(),
                "AudioPlayer.Actions.PlayNow.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);
        themeButton(popupWindow.getPlayNextButton(),
                "AudioPlayer.Actions.PlayNext.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);
        themeButton(popupWindow.getAddToQueueButton(),
                "AudioPlayer.Actions.AddToQueue.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);
        themeButton(popupWindow.getGoToQueueButton(),
                StringUtils.getLocalizedString("audioplayer_go_to_queue", ""),
                "AudioPlayer.Actions.GoToQueue.Icon",
                "AudioPlayer.Actions.Button",
                backgroundColor);
    }

    @Override
    public void onAudioPlayerCreated(final AudioPlayerFragment fragment) {
        // Header text uses the player background as its text background; from the control panel
        // onward textBg is switched to the control background.
        themeBackground(fragment.getAudioPlayerContainer(), "AudioPlayer.BackgroundColor");
        themeBackground(fragment.getBottomHeaderSeparator(), "AudioPlayer.HeaderView.SeparatorColor");

        // "Now Playing" header and user URL.
        int textBg = theme.colorForKey("AudioPlayer.BackgroundColor");
        themeTextView(fragment.getNowPlayingHeading(), StringUtils.getLocalizedString("audioplayer_now_playing_title", ""), "AudioPlayer.HeaderView.NowPlaying.Title", 16f, textBg);
        themeTextView(fragment.getNowPlayingEmptyMessage(), StringUtils.getLocalizedString("audioplayer_now_playing_nothing", ""), "AudioPlayer.HeaderView.NowPlaying.Track.Title", 16f, textBg);
        // Title, subtitle and URL button get style only; no text is set on them here.
        theme.styleTextViewWithName(fragment.getNowPlayingTitle(), "AudioPlayer.HeaderView.NowPlaying.Track.Title", 16f, textBg);
        theme.styleTextViewWithName(fragment.getNowPlayingSubtitle(), "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle", 16f, textBg);
        theme.styleButtonWithName(fragment.getNowPlayingUserUrl(), "AudioPlayer.HeaderView.NowPlaying.Track.Url", textBg);
        fragment.getNowPlayingImage().setContentDescription(StringUtils.getLocalizedString("audioplayer_description_now_playing_image", ""));

        // Audio item list.
        themeBackground(fragment.getAudioItemList(), "AudioPlayer.Tracklist.BackgroundColor");

        // Control panel.
        themeBackground(fragment.getControlsContainer(), "AudioPlayer.Control.BackgroundColor");

        // The Material Slider is styled through the theme's seek-bar styling under the
        // "AudioPlayer.Control" prefix.
        Slider seekBar = fragment.getSlider();
        seekBar.setContentDescription(StringUtils.getLocalizedString("audioplayer_description_control_slider", ""));
        theme.styleSeekBarWithName(seekBar, "AudioPlayer.Control");

        textBg = theme.colorForKey("AudioPlayer.Control.BackgroundColor");
        // A null text leaves the time labels unchanged while giving each a fixed spoken
        // description.
        themeTextView(fragment.getTimeElapsed(), null,
                StringUtils.getLocalizedString("audioplayer_description_time_elapsed", ""), "AudioPlayer.Control.TimeElapsed", 10f, textBg);
        themeTextView(fragment.getTrackLength(), null,
                StringUtils.getLocalizedString("audioplayer_description_duration", ""), "AudioPlayer.Control.TrackLength", 10f, textBg);
        theme.styleButtonWithName(fragment.getPlaybackRateButton(), "AudioPlayer.Control.PlaybackRate", textBg, false);

        themeImageView(fragment.getDownloadedIndicator(),
                "AudioPlayer.Control.DownloadedImage", "AudioPlayer.Control.DownloadedTintColor",
                StringUtils.getLocalizedString("audioplayer_description_control_downloaded", ""));
        // The downloading indicator receives only a tint; its null description clears any
        // description it had.
        themeImageView(fragment.getDownloadingIndicator(), null,
                "AudioPlayer.Control.DownloadingTintColor", null);

        // Each control key is a base name that themeImageButton expands, e.g. the pause button
        // reads "AudioPlayer.Control.PauseButton.Image".
        themeImageButton(fragment.getDownloadButton(), "AudioPlayer.Control.DownloadButton",
                StringUtils.getLocalizedString("audioplayer_description_control_download", ""));
        themeImageButton(fragment.getPreviousTrackButton(), "AudioPlayer.Control.PreviousTrack",
                StringUtils.getLocalizedString("audioplayer_description_control_previous", ""));
        themeImageButton(fragment.getSkipBehindButton(), "AudioPlayer.Control.SkipBehindButton",
                StringUtils.getLocalizedString("audioplayer_description_control_skip_behind", ""));
        themeImageButton(fragment.getPlayButton(), "AudioPlayer.Control.PlayButton",
                StringUtils.getLocalizedString("audioplayer_description_control_play", ""));
        themeImageButton(fragment.getPauseButton(), "AudioPlayer.Control.PauseButton",
                StringUtils.getLocalizedString("audioplayer_description_control_pause", ""));
        themeImageButton(fragment.getSkipAheadButton(), "AudioPlayer.Control.SkipAheadButton",
                StringUtils.getLocalizedString("audioplayer_description_control_skip_ahead", ""));
        themeImageButton(fragment.getNextTrackButton(), "AudioPlayer.Control.NextTrackButton",
                StringUtils.getLocalizedString("audioplayer_description_control_next", ""));
        themeImageButton(fragment.getShareButton(), "AudioPlayer.Control.ShareTrackButton",
                StringUtils.getLocalizedString("audioplayer_description_control_share", ""));

        int loadingTintColor = theme.colorForKey("AudioPlayer.Control.LoadingSpinner.Color");
        ProgressBar bufferingSpinner = fragment.getBufferingSpinner();
        bufferingSpinner.setContentDescription(StringUtils.getLocalizedString("audioplayer_description_control_loading_spinner", ""));
        // The spinner is tinted through its indeterminate drawable with SRC_IN, replacing the
        // drawable's colour inside its own shape; an unset colour leaves the default spinner
        // colour.
        if (loadingTintColor != 65793) {
            bufferingSpinner.getIndeterminateDrawable().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(loadingTintColor, BlendModeCompat.SRC_IN));
        }
    }

    @Override
    public void onEditionActionsPopupCreated(AudioActions popupWindow) {
        // Edition popups only get their wording here; no colours or icons are applied to them.
        setPopupText(popupWindow,
                StringUtils.getLocalizedString("audioplayer_play_edition_now", ""),
                StringUtils.getLocalizedString("audioplayer_play_edition_next", ""),
                StringUtils.getLocalizedString("audioplayer_add_edition_to_queue", ""));
    }

    @Override
    public void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder holder) {
        TextView message = holder.getMessage();
        // A transparent text background is used because no cell background is themed for this
        // holder.
        theme.styleTextViewWithName(message, "AudioPlayer.Tracklist.NoTracks.Title", 16f, Color.TRANSPARENT);
        message.setText(StringUtils.getLocalizedString("audioplayer_no_tracks_up_next_title", ""));
    }

    @Override
    public void onHistoryAudioCreated(AudioViewHolder holder) {
        themeAudio(holder);
        // The row's description is set after themeAudio, which describes only the cell image.
        holder.itemView.setContentDescription(StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_history", ""));
    }

    @Override
    public void onHistoryHeaderCreated(HistoryHeaderViewHolder holder) {
        // The header background key is read twice, once to paint the row and once as the title's
        // text background.
        themeBackground(holder.itemView, "AudioPlayer.Tracklist.Header.BackgroundColor");
        holder.itemView.setContentDescription(StringUtils.getLocalizedString("audioplayer_description_tracklist_header_history", ""));

        String title = StringUtils.getLocalizedString("audioplayer_header_title_history", "");
        int textBg = theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor");
        themeTextView(holder.getTitle(), title, "AudioPlayer.Tracklist.Header.Title", 16f, textBg);

        themeBackground(holder.getSeparator(), "AudioPlayer.Tracklist.Header.History.SeparatorColor");
    }

    @Override
    public void onMiniAudioPlayerCreated(MiniAudioPlayerFragment fragment) {

    }

    @Override
    public void onOpenAudioPlayer(Context context) {
        // The cast requires the application delegate to be an AppDelegate, as in handleUrl.
        AppDelegate delegate = (AppDelegate)Application.delegate();
        delegate.openAudioPlayer();
    }

    @Override
    public void onPlaybackRateUpdated(MaterialButton button, float rate) {
        // The localized pattern receives the float rate; e.g. with a pattern of "%sx", a rate of
        // 1.5f gives "1.5x".
        String description = String.format(StringUtils.getLocalizedString("audioplayer_description_control_playback_rate", ""), rate);
        button.setContentDescription(description);
    }

    @Override
    public void onQueueHeaderCreated(QueueHeaderViewHolder holder) {
        holder.itemView.setContentDescription(StringUtils.getLocalizedString("audioplayer_description_tracklist_header_up_next", ""));

        // Paints the row and its separator; the separator key differs from the history header's.
        themeBackground(holder.itemView, "AudioPlayer.Tracklist.Header.BackgroundColor");
        themeBackground(holder.getSeparator(), "AudioPlayer.Tracklist.Header.UpNext.SeparatorColor");

        String title = StringUtils.getLocalizedString("audioplayer_header_title_up_next", "");
        int textBg = theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor");
        themeTextView(holder.getTitle(), title, "AudioPlayer.Tracklist.Header.Title", 16f, textBg);

        // The initial subtitle text comes from the same key that getQueuedHeaderSubtitle uses as
        // its format.
        String subtitle = StringUtils.getLocalizedString("audioplayer_header_subtitle_up_next", "");
        themeTextView(holder.getSubtitle(), subtitle, "AudioPlayer.Tracklist.Header.Subtitle", 14f, textBg);

        String clear = StringUtils.getLocalizedString("audioplayer_clear_all_label", "");
        textBg = theme.colorForKey("AudioPlayer.Tracklist.Header.BackgroundColor");
        // No icon key is passed, so the clear-all button gets its label, description and style
        // against the header background.
        themeButton(holder.getClearButton(), clear, null, "AudioPlayer.HeaderView.Controls.ClearAllButton", textBg);

        // The download and check icons get image and tint but no spoken description.
        themeImageView(holder.getDownloadIcon(),
                "AudioPlayer.Tracklist.Header.DownloadImage", "AudioPlayer.Tracklist.Header.DownloadTintColor", null);
        themeImageView(holder.getCheckIcon(),
                "AudioPlayer.Tracklist.Header.DownloadedImage", "AudioPlayer.Tracklist.Header.DownloadedTintColor", null);
    }

    @Override
    public void onQueuedAudioCreated(AudioViewHolder holder) {
        themeAudio(holder);
        holder.itemView.setContentDescription(StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_up_next", ""));

        // The download and downloading icons share one tint key; the downloading one has no image
        // key, so only its tint and description change. The drag handle gets no description.
        themeImageView(holder.getDownload(),
                "AudioPlayer.Tracklist.Cell.DownloadButton.Image",
                "AudioPlayer.Tracklist.Cell.DownloadButton.TintColor",
                StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_download_icon", ""));
        themeImageView(holder.getDownloading(), null,
                "AudioPlayer.Tracklist.Cell.DownloadButton.TintColor",
                StringUtils.getLocalizedString("audioplayer_description_tracklist_cell_downloading_icon", ""));
        themeImageView(holder.getHandle(), "AudioPlayer.Tracklist.Cell.DragButton.Image",
                "AudioPlayer.Tracklist.Cell.DragButton.TintColor", null);
    }

    @Override
    public void onSectionActionsPopupCreated(AudioActions popupWindow) {
        setPopupText(popupWindow,
                StringUtils.getLocalizedString("audioplayer_play_section_now", ""),
                StringUtils.getLocalizedString("audioplayer_play_section_next", ""),
                StringUtils.getLocalizedString("audioplayer_add_section_to_queue", ""));
    }

    @Override
    public void retrieveBitmapFromUri(final String uri, Size targetSize, final RunnableWith<Bitmap> handler) {
        URL url = URLUtils.URLWithString(uri);
        // File URLs are read and decoded synchronously on the calling thread, and the handler runs
        // there before this returns; if no data is read, the handler is not called.
        if (URLUtils.isFileURL(url)) {
            byte[] data = DataUtils.dataWithContentsOfURL(url);
            if (data != null) {
                Bitmap bmp = BitmapUtils.decodeByteArray(data);
                handler.run(bmp);
            }
        } else {
            // Other URLs are fetched on a new background thread so the caller is not blocked by
            // network I/O.
            new Thread(() -> {
                Bitmap bmp = null;
                try {
                    URLConnection conn = new URL(uri).openConnection();
                    InputStream inputStream = conn.getInputStream();
                    bmp = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    // An IOException is printed and leaves bmp null; decodeStream also returns
                    // null for data it cannot decode, so the handler must accept null.
                    e.printStackTrace();
                }

                // A final copy is needed because bmp is reassigned and so cannot be captured by
                // the lambda.
                final Bitmap fbmp = bmp;
                // Posting to the main looper runs the handler on the UI thread, where views may be
                // updated with the bitmap.
                new Handler(Looper.getMainLooper()).post(() -> handler.run(fbmp));
            }).start();
        }
    }
}
