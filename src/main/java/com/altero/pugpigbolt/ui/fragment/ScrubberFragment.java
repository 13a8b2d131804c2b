/*
 * Shows a bottom sheet with a horizontal list of stories and, above it, an optional row of section
 * buttons. setItems can be called before or after the view exists: the two populate methods return
 * early until their views are created, and onCreateView runs them again. Tapping a story tells the
 * listener and then dismisses the sheet. Tapping a section button jumps the list to that section's
 * first story. Scrolling the list scrolls the button row so the current story's section button
 * comes fully into view. show, showNow, dismiss and onCancel forward open and close events to the
 * EventListener.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.ScrubberAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScrubberFragment extends BottomSheetDialogFragment {

    /**
     * onOpen fires from every show variant, and onClose fires from dismiss and from onCancel.
     */
    public interface EventListener {
        /**
         * Called when the user selects a new story to read
         *
         * @param story the story selected
         */
        void onSelected(Story story, int pageNumber);

        /**
         * Called when the scrubber opens
         */
        void onOpen();

        /**
         * Called when the scrubber closes
         */
        void onClose();
    }

    private HorizontalScrollView sectionScrollView;
    private LinearLayout sectionsView;
    private RecyclerView recyclerView;
    private ScrubberAdapter adapter;
    private List<Story> items = new ArrayList<>();
    /**
     * Section picked with a button. While it is null or empty, the story at defaultPosition is
     * treated as the default.
     */
    private String selectedSection = null;
    /**
     * Index into items of the story chosen when no section is picked. It must be within items for
     * populateAdapter and populateSectionScrollView.
     */
    private int defaultPosition;
    /**
     * Layout manager state saved by setItems when defaultPosition is unchanged. populateAdapter
     * restores it in place of the default position.
     */
    private Parcelable recyclerViewState;

    private ScrubberFragment.EventListener eventListener;

    /**
     * Maps each distinct non-empty section name to its button, in item order. It is rebuilt by
     * populateSectionScrollView and read by scrollListener.
     */
    final HashMap<String, MaterialButton> sectionButtons = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scrubber, container, false);

        sectionScrollView = root.findViewById(R.id.section_scroll_view);
        sectionsView = root.findViewById(R.id.sections_view);

        // Runs before the recycler view and adapter are set up, and only builds the button row.
        populateSectionScrollView();

        recyclerView = root.findViewById(R.id.page_recyclerview);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(scrollListener);

        adapter = new ScrubberAdapter(recyclerView, this::onItemSelected);
        recyclerView.setAdapter(adapter);

        // Loads any items that setItems supplied before the view was created.
        populateAdapter();

        BoltTheme boltTheme = App.getTheme();

        root.setBackgroundColor(boltTheme.getNavigator_background_colour());

        return root;
    }

    /**
     * The listener is told before dismiss, so onSelected always comes before onClose.
     */
    private void onItemSelected(Story story, int pageNumber) {
        if (eventListener != null) {
            eventListener.onSelected(story, pageNumber);
        }

        dismiss();
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        onShow();
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // This variant fires onOpen before the transaction is added. The FragmentManager variants
        // fire it after super.
        onShow();
        return super.show(transaction, tag);
    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
        super.showNow(manager, tag);
        onShow();
    }

    private void onShow() {
        if (eventListener != null) {
            eventListener.onOpen();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        onClose();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onClose();
    }

    private void onClose() {
        if (eventListener != null) {
            eventListener.onClose();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        // The sheet opens fully expanded instead of at its peek height, and its width is set to
        // MATCH_PARENT.
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetDialog.getBehavior().setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        return bottomSheetDialog;
    }

    /**
     * If defaultPosition changes, say from 3 to 5, the picked section and saved scroll are cleared
     * and the list goes to story 5. If it stays at 3, the current scroll is saved so the refill
     * does not move the list. Both populate calls do nothing before onCreateView.
     */
    public void setItems(List<Story> items, int defaultPosition) {
        this.items = items;
        if (this.defaultPosition != defaultPosition) {
            this.defaultPosition = defaultPosition;
            selectedSection = null;
            recyclerViewState = null;
        } else if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        populateAdapter();
        populateSectionScrollView();
    }

    private void populateAdapter() {
        if (adapter == null) {
            return;
        }

        // The default story is the first story in the picked section, or items[defaultPosition]
        // when none matches. orElse evaluates items.get every time, so defaultPosition must be in
        // range even when a section matches.
        Story defaultStory = items.stream().filter((story) -> !TextUtils.isEmpty(selectedSection) && story.getSection().equals(selectedSection)).findFirst().orElse(items.get(defaultPosition));

        // With a saved state, false goes as the third argument and the state is restored after
        // setItems. Without one, true is passed.
        boolean restoreRecyclerViewState = recyclerView != null && recyclerView.getLayoutManager() != null && recyclerViewState != null;

        adapter.setItems(items, items.indexOf(defaultStory), !restoreRecyclerViewState);

        if (restoreRecyclerViewState) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    private void populateSectionScrollView() {
        if (sectionsView == null) {
            return;
        }

        sectionsView.removeAllViews();
        sectionButtons.clear();

        BoltTheme theme = App.getTheme();
        Context context = getContext();

        // The row is hidden when the theme turns the picker off, when there is no context, or when
        // items is empty. The empty check also keeps items.get below from running on an empty
        // list.
        boolean visible = theme.isNavigator_sectionpicker_visible() && context != null && !items.isEmpty();

        if (!visible) {
            sectionScrollView.setVisibility(View.GONE);
            return;
        } else {
            sectionScrollView.setVisibility(View.VISIBLE);
        }

        Typeface typeface = theme.getNavigator_sectionpicker_font();

        int paddingHorizontal = Display.dpToPixels(10);
        int paddingVertical = Display.dpToPixels(5);

        // The first entry matches the unselected state, because a negative attribute means the
        // state is absent, and the second matches selected. Each colour array follows that same
        // order.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_selected},
                new int[]{android.R.attr.state_selected}
        };
        int[] backgroundColors = new int[] {
                theme.getNavigator_sectionpicker_section_background_colour(),
                theme.getNavigator_sectionpicker_selected_section_background_colour()
        };
        int[] textColors = new int[] {
                theme.getNavigator_sectionpicker_section_text_colour(),
                theme.getNavigator_sectionpicker_selected_section_text_colour()
        };
        int[] strokeColors = new int[] {
                theme.getNavigator_sectionpicker_section_border_colour(),
                theme.getNavigator_sectionpicker_selected_section_border_colour()
        };

        // A button starts selected only if the default story is the first story of its section.
        // For example, if the default story is at index 5 but its section "Sport" begins at index
        // 2, no button starts selected.
        Story defaultStory = items.stream().filter((story) -> !TextUtils.isEmpty(selectedSection) && story.getSection().equals(selectedSection)).findFirst().orElse(items.get(defaultPosition));

        for (Story story : items) {
            String section = story.getSection();

            // Only the first story of each distinct section makes a button. Stories with no
            // section are skipped.
            if (TextUtils.isEmpty(section) || sectionButtons.containsKey(section)) {
                continue;
            }

            MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(0, 0, 0, paddingVertical);

            // Only the first button gets a start margin and every button gets an end margin. This
            // gives a 10dp gap before the first button, between buttons and after the last.
            if (sectionButtons.isEmpty()) {
                layoutParams.setMarginStart(paddingHorizontal);
            }

            layoutParams.setMarginEnd(paddingHorizontal);

            button.setLayoutParams(layoutParams);
            button.setMinimumWidth(0);
            button.setMinWidth(0);
            button.setMaxWidth(Integer.MAX_VALUE);
            button.setSingleLine(true);
            button.setAllCaps(false);
            button.setText(section);
            button.setSelected(story == defaultStory);
            // Saves the section so a later setItems keeps it as the default, then moves the list
            // to the section's first story.
            button.setOnClickListener(v -> {
                selectedSection = section;
                setCurrentPosition(story);

                App.getAnalytics().trackScrubberSectionSelected(section, story.getFeedId());

                // Mark only the clicked button as selected
                LinearLayout linearLayout = (LinearLayout) v.getParent();
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    View child = linearLayout.getChildAt(i);
                    child.setSelected(v == child);
                }
            });

            // The theme's corner radius is truncated to whole dp before it is converted to pixels.
            button.setCornerRadius(Display.dpToPixels((int)theme.getNavigator_sectionpicker_corner_radius()));
            BoltTheme.FontStyle fontStyle = theme.getNavigator_sectionpicker_fontstyle();
            fontStyle.transform(button);
            fontStyle.apply(button, 16);
            button.setTypeface(typeface);
            button.setTextColor(new ColorStateList(states, textColors));
            button.setBackgroundTintList(new ColorStateList(states, backgroundColors));
            button.setStrokeColor(new ColorStateList(states, strokeColors));

            sectionsView.addView(button);
            sectionButtons.put(section, button);
        }
    }

    public void setCurrentPosition(Story story) {
        if (adapter != null) {
            adapter.selectStory(story);
        }
    }

    public void setEventListener(ScrubberFragment.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Keeps the section row in step with the page list. visibleItemIndex stores the last index
     * handled so repeated scroll callbacks at the same position do nothing.
     */
    final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int visibleItemIndex = RecyclerView.NO_POSITION;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (sectionButtons.isEmpty()) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            // At the end of the list use the last fully visible item, otherwise the first
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            // The scroll direction is -1 in RTL. While the list can still scroll toward its end,
            // the first fully visible item is used. At the end the last one is used, so the final
            // section can still be reached. The result is NO_POSITION (-1) when no item is fully
            // visible.
            int index = recyclerView.canScrollHorizontally(LayoutDirectionUtils.isRtl() ? -1 : 1) ? llm.findFirstCompletelyVisibleItemPosition() : llm.findLastCompletelyVisibleItemPosition();
            if (visibleItemIndex == index) {
                return;
            } else {
                visibleItemIndex = index;
            }

            // Skips NO_POSITION, and any index past the end if items got shorter.
            if (index >= items.size() || index < 0) {
                return;
            }

            Story story = items.get(index);
            String section = story.getSection();
            if (TextUtils.isEmpty(section)) {
                return;
            }

            MaterialButton sectionButton = sectionButtons.get(section);
            if (sectionButton == null) {
                return;
            }

            Rect buttonRect = new Rect();
            // The button only counts as in view when it is fully visible
            boolean inView = sectionButton.getGlobalVisibleRect(buttonRect) && sectionButton.getHeight() == buttonRect.height() && sectionButton.getWidth() == buttonRect.width();
            if (inView) {
                return;
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sectionButton.getLayoutParams();

            // In LTR the target is the button's left edge minus its end margin, for example 300 -
            // 30 = 270 px. In RTL it is the right edge minus the row width plus the margin. Either
            // result is clamped at 0.
            int[] dxArray = new int[] { Math.max(LayoutDirectionUtils.isRtl() ? sectionButton.getRight() - sectionScrollView.getWidth() + layoutParams.getMarginEnd() : sectionButton.getLeft() - layoutParams.getMarginEnd(), 0) };

            ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(sectionScrollView, "scrollX", dxArray);
            // Animates the scroll view's scrollX to the target over 500 ms.
            scrollAnimator.setDuration(500);
            scrollAnimator.start();
        }
    };
}
