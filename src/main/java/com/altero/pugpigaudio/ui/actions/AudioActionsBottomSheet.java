/*
 * Shows a bottom-sheet dialog of playback actions for a list of audio items: play now, play next,
 * add to queue and open the player, plus open or share a URL when there is exactly one item. The
 * list comes in through the constructor and is saved as JSON strings under "audioItems" so
 * onCreate can rebuild it when the fragment is recreated. onCreateView looks views up by resource
 * name and passes the sheet to the UI event listener. It then wires each queue button to hand the
 * items to AudioPlayerService, run an overridable hook that records analytics for each item, and
 * dismiss. onStart expands the sheet.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigaudio.util.UriUtil;
import com.altero.pugpigaudio.util.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AudioActionsBottomSheet extends BottomSheetDialogFragment implements AudioActions {
    /**
     * Shared by every lifecycle step; the no-argument constructor supplies an empty mutable list,
     * which onCreate fills when saved state is restored.
     */
    protected final ArrayList<AudioItem> audioItems;
    private MaterialButton playNowButton;
    private MaterialButton playNextButton;
    private MaterialButton addToQueueButton;
    private MaterialButton goToQueueButton;
    private MaterialButton urlButton;
    private MaterialButton shareButton;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView headerDuration;
    private ImageView headerIcon;
    private View headerContainer;
    private View rootView;

    /**
     * Fragments are recreated through this public no-argument constructor, so the items come back
     * only through the saved-state bundle.
     */
    public AudioActionsBottomSheet() {
        this(new ArrayList<>());
    }

    public AudioActionsBottomSheet(ArrayList<AudioItem> audioItems) {
        this.audioItems = audioItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsed items are appended to the current list; with no saved bundle or no "audioItems"
        // key, the list is left as constructed.
        if (savedInstanceState != null && savedInstanceState.containsKey("audioItems")) {
            for (String item : savedInstanceState.getStringArrayList("audioItems")) {
                audioItems.add(AudioItem.fromJSON(item));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty list still stores an empty array, so the key is present and a restore simply
        // adds nothing.
        super.onSaveInstanceState(outState);
        ArrayList<String> items = new ArrayList<>();
        for (AudioItem audioItem : audioItems) {
            items.add(audioItem.toJSON());
        }
        outState.putStringArrayList("audioItems", items);
    }

    public MaterialButton getPlayNowButton() {
        return playNowButton;
    }

    public MaterialButton getPlayNextButton() {
        return playNextButton;
    }

    public MaterialButton getAddToQueueButton() {
        return addToQueueButton;
    }

    public MaterialButton getGoToQueueButton() {
        return goToQueueButton;
    }

    public View getContentView() {
        return rootView;
    }

    public TextView getHeaderTitle() {
        return headerTitle;
    }

    public TextView getHeaderSubtitle() {
        return headerSubtitle;
    }

    public TextView getHeaderDuration() {
        return headerDuration;
    }

    public ImageView getHeaderIcon() {
        return headerIcon;
    }

    public View getHeaderContainer() {
        return  headerContainer;
    }

    public MaterialButton getUrlButton() {
        return urlButton;
    }

    public MaterialButton getShareButton() {
        return shareButton;
    }

    /**
     * Each of the three action hooks defaults to onAudioAdded, so play now and play next also
     * record an add-to-queue event; subclasses can override a hook to change this.
     */
    protected void onAddToQueue() {
        onAudioAdded();
    }

    /**
     * One analytics call per item; for three items, three trackAudioAddToQueue calls, and none for
     * an empty list.
     */
    public void onAudioAdded() {
        for (AudioItem audioItem: audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(audioItem);
        }
    }

    protected void onPlayNext() {
        onAudioAdded();
    }

    protected void onPlayNow() {
        onAudioAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are resolved by name through ResourceUtil rather than
        // generated R constants.
        View view = inflater.inflate(ResourceUtil.getLayoutId("fragment_audio_actions"), container, false);

        // The view is inflated without attaching to the container, so it has no parent yet and
        // getRootView returns the inflated view itself.
        rootView = view.getRootView();
        headerContainer = view.findViewById(ResourceUtil.getId("header_container"));
        headerTitle = view.findViewById(ResourceUtil.getId("header_title"));
        headerSubtitle = view.findViewById(ResourceUtil.getId("header_subtitle"));
        headerIcon = view.findViewById(ResourceUtil.getId("header_icon"));
        headerDuration = view.findViewById(ResourceUtil.getId("header_duration"));
        playNowButton = view.findViewById(ResourceUtil.getId("play_now"));
        playNextButton = view.findViewById(ResourceUtil.getId("play_next"));
        addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
        urlButton = view.findViewById(ResourceUtil.getId("go_to_parent"));
        shareButton = view.findViewById(ResourceUtil.getId("share"));
        goToQueueButton = view.findViewById(ResourceUtil.getId("go_to_queue"));

        // Every view field is already assigned here, so the listener can use the getters. The text
        // and click listeners set below come later and replace any the listener set on those same
        // views.
        PugpigAudioPlayer.getUIEventListener().onActionsBottomSheetCreated(this);

        // Header, URL and share handling apply only to exactly one item; with zero or several
        // items those views keep the visibility the layout gives them.
        boolean isSingleTrack = audioItems.size() == 1;
        if (isSingleTrack) {
            AudioItem item = audioItems.get(0);

            headerContainer.setVisibility(View.VISIBLE);

            headerTitle.setText(item.getTitle());
            headerSubtitle.setText(item.getSubtitle());
            // The item's duration is read as seconds and shown in abbreviated form.
            headerDuration.setText(TimeUtil.getReadableAbbreviatedTime(item.getDuration(), TimeUnit.SECONDS));

            final String userDefineUrl = item.getUserDefineUrl();
            // The share button is only considered once a non-empty URL exists and passes
            // isShareable. It shares the item itself, not just the URL.
            if (!TextUtils.isEmpty(userDefineUrl)) {
                urlButton.setVisibility(View.VISIBLE);
                urlButton.setOnClickListener(clickedView -> {
                    PugpigAudioPlayer.getUIEventListener().handleUrl(getContext(), userDefineUrl);
                    dismiss();
                });

                if (UriUtil.isShareable(userDefineUrl)) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setOnClickListener(clickedView -> {
                        ViewUtils.shareAudio(getContext(), item);
                        dismiss();
                    });
                }
            }
        }
        // Without an attached activity the three queue buttons get no click listener at all.
        Activity activity = getActivity();
        if (activity != null) {
            // The two flags per button are true,true for play now, true,false for play next and
            // false,false for add to queue; each then runs its hook and closes the sheet.
            playNowButton.setOnClickListener(clickedView -> {
                AudioPlayerService.addTracks(activity, audioItems, true, true);
                onPlayNow();
                dismiss();
            });
            playNextButton.setOnClickListener(clickedView -> {
                AudioPlayerService.addTracks(activity, audioItems, true, false);
                onPlayNext();
                dismiss();
            });
            addToQueueButton.setOnClickListener(clickedView -> {
                AudioPlayerService.addTracks(activity, audioItems, false, false);
                onAddToQueue();
                dismiss();
            });
        }

        // Set whether or not an activity is attached; the context is read at click time.
        goToQueueButton.setOnClickListener(clickedView -> {
            PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
            dismiss();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewGroup view = (ViewGroup) getView();
        // The fragment's view sits inside the sheet container, whose BottomSheetBehavior is read
        // from the parent; nothing happens before the view exists.
        if (view != null)
            // 3 is the expanded bottom sheet state
            BottomSheetBehavior.from((View) view.getParent()).setState(3);
    }
}
