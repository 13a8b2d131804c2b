package com.altero.pugpig.ui.tableofcontents.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;

/**
 * This class is used to control the display of a section and the horizontal scroll view of articles
 *
 */
public class TiledRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * The title of the section
     */
    private final TextView sectionTitle;
    /**
     * The icon which shows an appropriate expand icon
     */
    private final ImageView expandImage;
    /**
     * The icon which shows an appropriate drag icon
     */
    private final ImageView dragImage;
    /**
     * To keep track if a view is attached to a window
     */
    private boolean isAttached = false;
    /**
     * To keep track if a section is currently expanding
     */
    private boolean isExpanding = false;
    /**
     * The horizontal scroll view containing the card views representing articles for a section
     */
    private final HorizontalScrollView horizontalScrollView;
    /**
     * The recycler view delegate
     */
    private final RecyclerViewDelegate recyclerViewDelegate;
    /**
     * The linear layout which contains the article views
     */
    private final LinearLayout linearLayout;
    /**
     * true if user caused animation, false if the animation is needed to set contents in a specific state
     */
    private boolean isClick = false;
    /**
     * Default background color for section
     */
    private int sectionBackgroundColor;
    /**
     * false by default, turned on if the article row background should use the same bg color as the section
     */
    public static boolean articleRowHasSameBgColorAsSection = false;

    /**
     * The item view holder is used in
     */
    private int viewHolderUseKey;

    /**
     * The selected article token
     */
    private PPUniquePageToken selectedArticleToken = null;

    /**
     * The possible edit mode states
     */
    private enum EditModeState {
        /**
         * Enabling and Disabling are in-between states. finishedExpanding turns them into Enabled
         * or Disabled once the section animation ends, and only then swaps the expand and drag
         * icons.
         */
        Disabled,
        Enabled,
        Enabling,
        Disabling
    }

    /**
     * Holds a reference to the current edit mode state
     */
    private EditModeState editModeState = EditModeState.Disabled;
    /**
     * The section
     */
    private Section section = null;

    /**
     * Manages the expanding and collapsing of the horizontal scroll view
     * @param expand
     *                  true if we are expanding
     *                  false if we are collapsing
     */

    private void animateSection(boolean expand) {
        Animator animator;
        // While Enabled nothing animates and isExpanding stays false, so a row already in edit
        // mode keeps its current layout.
        if (editModeState != EditModeState.Enabled) {
            isExpanding = true;
            if (expand) {
                // The reveal grows from the top-left corner of the article row.
                int finalRadius = Math.max(horizontalScrollView.getWidth(), horizontalScrollView.getHeight());
                animator = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, 0, finalRadius);
                if (!isClick) {
                    // State-restoring runs (not user clicks) use zero duration, so the end
                    // listener still fires and the edit-mode bookkeeping settles at once.
                    animator.setDuration(0);
                }
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        finishedExpanding();
                    }
                });
                // The row is made visible before the reveal starts so it can be seen while it
                // grows.
                horizontalScrollView.setVisibility(View.VISIBLE);
            } else {
                int initialRadius = horizontalScrollView.getWidth();
                animator = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, initialRadius, 0);
                if (!isClick) {
                    animator.setDuration(0);
                }
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // GONE is set only after the shrink ends; setting it earlier would hide
                        // the row before the animation could play.
                        horizontalScrollView.setVisibility(View.GONE);
                        finishedExpanding();
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Manages the displaying of the right expand icon (depending on if a section is currently expanding or not)
     *
     * when a section is collapsed it will show the right pointing expand icon
     * and vice versa
     * @param expand
     *                  true if we are expanding
     *                  false if we are collapsing
     */
    private void animateIcon(boolean expand) {
        Animation rotateAnim;

        // In Enabling and Enabled the expand icon is hidden behind the drag icon, so it is not
        // rotated.
        if (editModeState == EditModeState.Disabled || editModeState == EditModeState.Disabling) {
            if (expand) {
                rotateAnim =  AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_expand);
                if (!isClick) {
                    rotateAnim.setDuration(0);
                }
            } else {
                rotateAnim = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_collapse);
                if (!isClick) {
                    rotateAnim.setDuration(0);
                }
            }

            expandImage.startAnimation(rotateAnim);
        }
    }

    /**
     * Perform clean up after we stopped expanding
     */
    private void finishedExpanding() {
        isExpanding = false;
        // Resetting isClick makes later state-driven updates, such as a reattach, run without
        // visible animation.
        isClick = false;
        // finished enabling?
        boolean dragStart = false;
        if (editModeState == EditModeState.Enabling) {
            editModeState = EditModeState.Enabled;
            dragStart = true;
        } else if (editModeState == EditModeState.Disabling) {
            editModeState = EditModeState.Disabled;
        } else {
            // Settled states leave the icon visibility alone; only a finished transition swaps the
            // icons.
            return;
        }
        showDragIcon(dragStart);
    }

    /**
     * Theme defaults are applied once here; bindData may override the colors for each section.
     */
    public TiledRecyclerViewHolder(View itemView, RecyclerViewDelegate recyclerViewDelegate) {
        super(itemView);

        sectionTitle = itemView.findViewById(R.id.sectionTitle);
        expandImage = itemView.findViewById(R.id.expand_group);
        dragImage = itemView.findViewById(R.id.drag_section);
        horizontalScrollView = itemView.findViewById(R.id.horizontal_list);
        linearLayout = itemView.findViewById(R.id.linear_layout);
        itemView.setOnClickListener(this);

        this.recyclerViewDelegate = recyclerViewDelegate;

        // updateSectionState does nothing while detached. Re-running it on attach applies expand
        // or edit-mode changes made while the row was off screen.
        horizontalScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                isAttached = true;
                updateSectionState();
                // update articles *if* necessary
                updateArticleViews(null);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                isAttached = false;
            }
        });

        // get theme overrides
        PPTheme theme = PPTheme.currentTheme();
        // Kept so bindData can fall back to it when a section gives 65793.
        sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");

        // Sections - default bg color (can be overridden for a particular section in bindData)
        PPTheme.setMaterialBackgroundColor(itemView, sectionBackgroundColor);
        // default section text color
        int sectionTextColor = theme.colorForKey("TableOfContents.Section.TextColor");
        // adjust the text color against the section bg color
        sectionTextColor = PPTheme.colorForBackgroundColor(sectionTextColor, sectionBackgroundColor);
        // apply
        sectionTitle.setTextColor(sectionTextColor);
        // icons
        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, sectionTextColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, sectionTextColor));
        // Section - fonts
        Font font = theme.fontForKey("TableOfContents.Section.Font", 22f);
        sectionTitle.setTypeface(font.typeface);
        sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        // Articles - default bg color
        int articleRowBgColor = theme.colorForKey("TableOfContents.ArticleRow.BackgroundColor");
        PPTheme.setMaterialBackgroundColor(horizontalScrollView, articleRowBgColor);
    }

    /**
     * Show the drag drop icon if drag is true, otherwise revert back to expand icon
     */
    private void showDragIcon(boolean drag) {
        expandImage.setVisibility(drag ? View.GONE : View.VISIBLE);
        dragImage.setVisibility(drag ? View.VISIBLE :View.GONE);
    }

    /**
     * Scrolls to an article view
     * @param cardView
     *         the article view to scroll to
     */
    private void scrollTo(ArticleView cardView) {
        // With more than one card, half a card's width is left showing before the target. For
        // example, left 600 and width 300 give a scroll of 450. A single card scrolls to its own
        // left edge.
        float offsetFactor = 0.0f;
        if (linearLayout.getChildCount() > 1) {
            offsetFactor = 0.5f;
        }
        int dx = cardView.getLeft() -  (int)(offsetFactor * cardView.getWidth());
        horizontalScrollView.scrollTo(dx, 0);
    }



    /**
     * Binds a section to this holder. A rebind with the same Section instance and useKey only
     * moves the edit-mode state. Anything else resets the title, the cards and the edit-mode
     * state.
     */
    public void bindData(int useKey, Section section, ArrayList<Article> articleList, boolean editMode, PPUniquePageToken selectedToken) {

        selectedArticleToken = selectedToken;
        // section tiled bg color
        int itemBgColor = section.backgroundColor();
        // A section background of 65793 falls back to the theme section color read in the
        // constructor.
        if (itemBgColor == 65793) {
            itemBgColor = sectionBackgroundColor;
        }
        PPTheme.setMaterialBackgroundColor(itemView, itemBgColor);
        // Without this flag the article row keeps the theme article-row color set in the
        // constructor.
        if (articleRowHasSameBgColorAsSection) {
            PPTheme.setMaterialBackgroundColor(horizontalScrollView, itemBgColor);
        }

        // colors
        int sectionTextColor = section.color();
        // The fallback text color is contrasted against the background just resolved, not against
        // the theme default.
        if (sectionTextColor == 65793) {
            sectionTextColor = PPTheme.colorForBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.Section.TextColor"), itemBgColor);
        }

        sectionTitle.setTextColor(sectionTextColor);

        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, sectionTextColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, sectionTextColor));

        // Identity comparison: an equal but different Section instance counts as a new section.
        if (this.section == section && useKey == viewHolderUseKey) {
            // this view holder is being reused for the same section, so work out
            // if edit mode has been enabled/disabled
            if (editMode && editModeState != EditModeState.Enabled) {
                editModeState = EditModeState.Enabling;
            } else if (!editMode && editModeState != EditModeState.Disabled) {
                editModeState = EditModeState.Disabling;
            }
        } else {
            this.section = section;
            this.viewHolderUseKey = useKey;
            linearLayout.removeAllViews();

            sectionTitle.setText(section.title());
            // A fresh section is always put into a transitional state, even when edit mode was
            // never on. The next finishedExpanding then sets the right icon on a recycled holder.
            editModeState = editMode ? EditModeState.Enabling : EditModeState.Disabling;
        }

        // for this or new sections, add the articles associated with it to the horizontal list if it is empty
        if (linearLayout.getChildCount() == 0 && articleList != null) {

            for(Article article: articleList) {
                ArticleView articleView = new ArticleView(linearLayout.getContext(), article, recyclerViewDelegate);
                articleView.setOnClickListener(articleClicked);
                articleView.updateCard(selectedArticleToken);
                linearLayout.addView(articleView);
            }
        }
    }

    /**
     * Manages the state of the view when clicked
     */
    @Override
    public void onClick(View v) {
        // Clicks are ignored during an animation and in every edit-mode state except Disabled.
        if (!isExpanding && editModeState == EditModeState.Disabled) {
            isClick = true;
            // The flag is toggled before the delegate is told, so a delegate that reads
            // section.expanded() sees the new value.
            section.setExpanded(!section.expanded());
            recyclerViewDelegate.sectionExpand(this.section.title(), this.section.expanded());
            updateSectionState();
        }
    }

    /**
     * Handles the animation of icon and views when user clicks the sections
     */
    private void updateSectionState() {
        if (isAttached) {
            if (editModeState == EditModeState.Disabling) {
                // The drag icon is dropped at once when edit mode is leaving, rather than after
                // the animation.
                showDragIcon(false);
            }
            if (!isExpanding) {
                // Rows collapse while entering edit mode, whatever their saved expanded state.
                boolean expand = section.expanded() && editModeState != EditModeState.Enabling;
                animateIcon(expand);
                animateSection(expand);
            } else {
                // since we can only handle one article view animation at a given moment.
                // we need to wait for it to finish then start animating the current one
                new Handler(Looper.getMainLooper()).postDelayed(this::updateSectionState, 500);
            }
        }
    }

    private final View.OnClickListener articleClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // update cards so that selected card appears differently
            updateArticleViews((ArticleView) v);
            if (recyclerViewDelegate != null) {
                // The card's tag is cast to its page token.
                recyclerViewDelegate.contentsItemClicked((PPUniquePageToken) v.getTag());
            }
        }
    };

    /**
     * updates the article views based on the selected article card
     * @param selectedView
     *      the selected view
     */
    private void updateArticleViews(ArticleView selectedView) {
        for (int i=0; i< linearLayout.getChildCount(); i++) {
            final ArticleView articleView = (ArticleView) linearLayout.getChildAt(i);
            if (selectedView != null) {
                // Selection flags change only when a card was actually clicked.
                articleView.setSelected(articleView.equals(selectedView));
            }
            if (articleView.isSelected()) {
                // this needs to be done asynchronously, after the view layout has happened
                if (articleView.getWidth() == 0) {
                    articleView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                        @Override
                        public void onDraw() {
                            final ViewTreeObserver.OnDrawListener listener = this;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    articleView.getViewTreeObserver().removeOnDrawListener(listener);
                                    scrollTo(articleView);
                                }
                            });
                        }
                    });
                } else {
                    scrollTo(articleView);
                }

            }
            // Every card is refreshed against the stored token, whether or not it is selected.
            articleView.updateCard(selectedArticleToken);
        }
    }
}
