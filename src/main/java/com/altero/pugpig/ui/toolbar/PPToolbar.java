/*
 * Builds an appcompat Toolbar whose background, tint, title colour, font, navigation icon and menu
 * icons come from theme keys under a prefix taken from the theme_prefix XML attribute, with
 * built-in defaults for known prefixes. An icon name is resolved by a chain of providers: classes
 * listed under the config key "ToolbarIconProvider Class", then PPToolbarURLActions, then
 * PPToolbarIcons as the fallback. setIcons turns an icon spec string into menu items and keeps
 * them in _icons by name; onLayout rebuilds them when the width changes, copying each same-named
 * item's state across. A click goes first to every registered PPToolbarDelegate and then, if none
 * handles it, to that icon's provider.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PPToolbar extends Toolbar {
    private int _logoResource = 0;
    private int _tintColor = Color.WHITE;
    private int _actionSheetTintColor = Color.BLACK;
    /**
     * Every delegate added through setDelegate is kept and asked on each click; none is ever
     * removed.
     */
    private ArrayList<PPToolbarDelegate> _delegates = new ArrayList<PPToolbarDelegate>();
    /**
     * Current menu items keyed by icon name as written in the spec; setIcons replaces the map on
     * every rebuild.
     */
    private HashMap<String, MenuItem> _icons = new HashMap<String, MenuItem>();
    /**
     * Lower-cased names that setIcons leaves out of the menu.
     */
    private final ArrayList<String> _invalidIcons = new ArrayList<String>();
    private ArrayList<PPToolbarIconsProvider> _toolbarIconsDelegates = new ArrayList<PPToolbarIconsProvider>();
    /**
     * The last spec passed to setIcons, kept so resetIcons can rebuild the same icons after a
     * width change.
     */
    private String _requestedIcons = null;
    /**
     * Stays -1 until the first layout pass with a change, which stores the width then; later
     * passes compare against it.
     */
    private int initialWidth = -1;
    /**
     * Used by setTitle to look up the title font; it holds "Toolbar" until initToolbar has styled
     * the bar.
     */
    private String themePrefix = "Toolbar";

    /**
     * Only PPStateDrawable icons are recoloured; other drawables keep their own colours.
     */
    private void colorIcon(Drawable icon, int color) {
        if (icon instanceof PPStateDrawable) {
            ((PPStateDrawable) icon).setColor(color);
        }
    }

    /**
     * Action-bar items take the toolbar tint, while overflow items take _actionSheetTintColor
     * because they are drawn on the popup's background rather than the bar's.
     */
    private void colorIcons() {
        if (getMenu() instanceof MenuBuilder) {
            MenuBuilder menu = (MenuBuilder) getMenu();

            for (MenuItemImpl item : menu.getActionItems())
                colorIcon(item.getIcon(), _tintColor);

            for (MenuItemImpl item : menu.getNonActionItems())
                colorIcon(item.getIcon(), _actionSheetTintColor);
        }

        colorOverflowIcon();
    }

    private void colorNavigationIcon() {
        Drawable navigationIcon = getNavigationIcon();
        if (navigationIcon instanceof PPStateDrawable) {
            // Adds a SRC_ATOP filter as well as setColor, so the drawable is tinted whichever path
            // it draws with.
            navigationIcon.setColorFilter(androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(_tintColor, BlendModeCompat.SRC_ATOP));
            ((PPStateDrawable) navigationIcon).setColor(_tintColor);
        }
    }

    private void colorOverflowIcon() {
        Drawable overflowIcon = getOverflowIcon();

        if (overflowIcon != null)
            overflowIcon.setColorFilter(androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(_tintColor, BlendModeCompat.SRC_ATOP));
    }

    /**
     * Icons asking for IF_ROOM are pushed into the overflow when the bar is narrower than 250
     * scaled for display density, or, on a phone, narrower than its first laid-out width. For
     * example, a phone bar first laid out at 1080 px and later at 720 px moves them to the
     * overflow.
     */
    private boolean dontShowAsMightNotHaveEnoughRoom() {
        PPTheme theme = PPTheme.currentTheme();

        return getWidth() < theme.scaleToDisplayDensity(250.0f) ||
               (PPTheme.isTablet() == false && getWidth() < initialWidth);
    }

    private boolean handleIconClick(String icon) {
        boolean result = false;

        // Every delegate is called even after one returns true, so all of them see the click.
        for (PPToolbarDelegate delegate : _delegates) {
            if (delegate.handleIconClick(icon)) result = true;
        }

        if (result == false) {
            // The provider is consulted only when no delegate handled the click.
            result = toolbarIconsDelegate(icon).handleClick(icon);
        }

        if (result == false) {
            PPLog.Log("%s does not have a click handler", icon);
        }

        return result;
    }

    /**
     * Default icon specs for known prefixes, used when the theme has no "<prefix>.Icons" entry.
     * With a storefront and page zoom disabled, Document.Toolbar gets no Thumbnails entry;
     * otherwise ";Thumbnails:NEVER" is appended. Unknown prefixes get null, which leaves the menu
     * empty.
     */
    private String iconsIfNotDefined(String prefix) {
        switch (prefix) {
            case "Document.Toolbar":
                return "AudioArticle:NEVER;ScrapbookDirectToggle:NEVER;Search:NEVER;Share:NEVER" + ((PPConfig.sharedConfig().hasStorefront() && !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER"));
            case "TableOfContents.Toolbar":
                return "Reorder" + (PPConfig.sharedConfig().hasStorefront() ? "" : ";Scrapbook:NEVER;Account:NEVER;Settings:NEVER");
            case "Scrapbook.Toolbar":
                return "ScrapbookDirectToggle;Search:NEVER;Share:NEVER" + ((PPConfig.sharedConfig().hasStorefront() && !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER"));
            case "Picker.Toolbar":
                return "GlobalSearch:NEVER;Scrapbook:NEVER;Account:NEVER;Settings:NEVER";
            default:
                return null;
        }
    }

    private void initToolbar(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);
        String prefix = a.getString(R.styleable.View_theme_prefix);
        a.recycle();

        TypedArray toolbarAttrs = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
        int logo = toolbarAttrs.getResourceId(R.styleable.Toolbar_logo, 0);
        toolbarAttrs.recycle();

        // The providers must exist before styleToolbar, because both setNavigationIcon and
        // setIcons resolve names through them.
        setToolbarIconsDelegates();

        if (prefix == null || prefix.equals(""))
            prefix = "Toolbar";

        // In edit mode the theming and menu setup are skipped.
        if (isInEditMode() == false) {
            setMenuCallbacks(null, new MenuBuilder.Callback() {
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    return false;
                }

                public void onMenuModeChange(MenuBuilder menu) {
                    // The menu can rebuild its items on a mode change, so the icons are recoloured
                    // each time.
                    colorIcons();
                }
            });

            styleToolbar(prefix);
            setLogo(logo);

            // Assigned only after styleToolbar, so setTitle calls made during styling still use
            // the default "Toolbar" prefix.
            themePrefix = prefix;
        }
    }

    /**
     * Reads appcompat Toolbar's private mLogoView by reflection; any failure gives null, and
     * callers skip the logo sizing.
     */
    private ImageView logoView() {
        ImageView view = null;

        try {
            Field titleField = Toolbar.class.getDeclaredField("mLogoView");
            titleField.setAccessible(true);
            view = (ImageView) titleField.get(this);
        } catch (Exception e) {

        }

        return view;
    }

    /**
     * Default navigation icon when the theme has no "<prefix>.NavigationIcon" entry.
     * Picker.Toolbar shows FilterMenu only when Picker.ShowFilterBar is false, since that key
     * defaults to true; TableOfContents.Toolbar shows Home with a storefront and Refresh without
     * one.
     */
    private String navigationIconIfNotDefined(String prefix) {
        switch (prefix) {
            case "Picker.Toolbar":
                return PPTheme.currentTheme().booleanForKey("Picker.ShowFilterBar", true) ? null : "FilterMenu";
            case "Document.Toolbar":
                return "TableOfContents";
            case "TableOfContents.Toolbar":
                return PPConfig.sharedConfig().hasStorefront() ? "Home" : "Refresh";
            case "Scrapbook.Toolbar":
                return "Home";
            case "Settings.Details.Toolbar":
            case "Settings.Toolbar":
            case "AudioPlayer.Toolbar":
            case "Search.Toolbar":
                return "Back";
            default:
                return null;
        }
    }

    /**
     * Splits the spec on ';', except for semicolons inside parentheses. For example "A;B(x;y);C"
     * gives "A", "B(x;y)" and "C". Brackets don't nest, so the first ')' ends the protection.
     * "A;;B" yields an empty middle entry, a trailing ';' adds nothing, and an empty string gives
     * an empty list.
     */
    private ArrayList<String> parseIconListFromString(String listOfIconsAsString) {
        int subarrayStart = 0;
        ArrayList<String> separatedIcobs = new ArrayList<String>();
        boolean containsBrackets = false;

        for (int i = 0; i < listOfIconsAsString.length(); i++) {
            switch (listOfIconsAsString.charAt(i)) {
                case ';':
                    if (containsBrackets == false) {
                        separatedIcobs.add(listOfIconsAsString.substring(subarrayStart, i));
                        subarrayStart = i + 1;
                    }
                    break;
                case '(':
                    containsBrackets = true;
                    break;
                case ')':
                    containsBrackets = false;
                    break;
            }
        }

        if (subarrayStart < listOfIconsAsString.length())
            separatedIcobs.add(listOfIconsAsString.substring(subarrayStart));

        return separatedIcobs;
    }

    /**
     * Clears the menu and rebuilds it from the spec. An entry is added only if its provider
     * reports it visible and its lower-cased name isn't marked invalid. The entry's position in
     * the spec becomes the menu order, and its resource id becomes the item id.
     */
    private void setIcons(String iconsString) {
        _requestedIcons = iconsString;

        HashMap<String, MenuItem> newIcons = new HashMap<String, MenuItem>();
        Menu menu = getMenu();

        menu.clear();
        setIconsVisibleInOverflowPopup(menu);
        if (iconsString != null) {
            ArrayList<String> icons = parseIconListFromString(iconsString);

            for (int i = 0; i < icons.size(); i++) {
                // An entry such as Search:NEVER is split into the icon name and an action string,
                // which the provider turns into a show-as-action value.
                String[] iconAndAction = PPToolbarIconsHelper.iconSplitFromAction(icons.get(i));
                final String iconName     = iconAndAction[0];
                final String actionString = iconAndAction[1];

                if (toolbarIconsDelegate(iconName).iconVisible(iconName) == true && !_invalidIcons.contains(iconName.toLowerCase(Locale.getDefault()))) {
                    int resID = toolbarIconsDelegate(iconName).iconResourceID(iconName);
                    MenuItem item = menu.add(Menu.NONE, resID, i, PPStringUtils.get(toolbarIconsDelegate(iconName).textResourceID(iconName)));
                    item.setIcon(new PPStateDrawable(resID, _tintColor, toolbarIconsDelegate(iconName).selectedIconResourceID(iconName)));
                    int showAction = toolbarIconsDelegate(iconName).iconAction(actionString);
                    // IF_ROOM alone is downgraded; ALWAYS and NEVER pass through whatever the
                    // width.
                    if (dontShowAsMightNotHaveEnoughRoom() && showAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                        showAction = MenuItem.SHOW_AS_ACTION_NEVER;
                    }
                    item.setShowAsAction(showAction);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            return handleIconClick(iconName);
                        }
                    });

                    // Copies drawable, enabled, visible and title from the previous item of the
                    // same name, so state set through the setIcon* methods survives a rebuild.
                    if (_icons.containsKey(iconName)) {
                        MenuItem oldItem = _icons.get(iconName);
                        item.setIcon(oldItem.getIcon());
                        item.setEnabled(oldItem.isEnabled());
                        item.setVisible(oldItem.isVisible());
                        item.setTitle(oldItem.getTitle());
                    }

                    newIcons.put(iconName, item);
                }
            }

            colorIcons();
        }

        // Icons missing from the new spec drop out of the map, so later setIcon* calls for them do
        // nothing.
        _icons = newIcons;
    }

    private void setIconsVisibleInOverflowPopup(Menu menu) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
    }

    /**
     * Does nothing until appcompat has created its title view.
     */
    private void setTitleFont(Font font) {
        TextView titleView = titleView();
        if (titleView != null) {
            titleView.setTypeface(font.typeface, Typeface.BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    /**
     * Rebuilds the provider list. Config-named classes come first, so they take precedence.
     * PPToolbarIcons is added last, which makes it the fallback in toolbarIconsDelegate. Each
     * provider is then initialised with this toolbar. A class that fails to load is logged and
     * skipped.
     */
    private void setToolbarIconsDelegates() {
        _toolbarIconsDelegates = new ArrayList<PPToolbarIconsProvider>();

        ArrayList<String> delegateClassNames = PPConfig.sharedConfig().arrayForKey("ToolbarIconProvider Class");

        if (delegateClassNames != null)
            for (String delegateClassName : delegateClassNames) {
                PPToolbarIconsProvider iconsProvider = PPCustomClassHelper.instanceFromName(delegateClassName, "com.altero.pugpig.ui.toolbar", PPToolbarIconsProvider.class);

                if (iconsProvider != null)
                    _toolbarIconsDelegates.add(iconsProvider);
                else
                    PPLog.Log("Fail to load toolbar icon provider called '%s'", delegateClassName);
            }

        _toolbarIconsDelegates.add(new PPToolbarURLActions());
        _toolbarIconsDelegates.add(new PPToolbarIcons());

        for (PPToolbarIconsProvider provider : _toolbarIconsDelegates) {
            provider.init(this);
        }
    }

    private void styleToolbar(String prefix) {
        PPTheme theme = PPTheme.currentTheme();

        // For prefix "Document.Toolbar" this reads "Document.Toolbar.BackgroundColor"; a result
        // equal to 0x010101 is skipped, the same value backgroundColor returns when the background
        // isn't a plain colour.
        int color = theme.colorForKey(StringUtils.machineFormat("%s.BackgroundColor", prefix));
        if (color != 0x010101)
            setBackgroundColor(color);

        color = theme.colorForKey(StringUtils.machineFormat("%s.TintColor", prefix));
        if (color != 0x010101)
            setTintColor(color);

        color = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", prefix));
        if (color != 0x010101)
            setTitleTextColor(color);

        // Title font defaults to size 18 here, while setTitle uses a default of 24 for the same
        // key.
        setTitleFont(theme.fontForKey(StringUtils.machineFormat("%s.Font", prefix), 18.0f));

        _actionSheetTintColor = theme.colorForKey(StringUtils.machineFormat("%s.ActionSheet.TintColor", prefix), Color.BLACK);

        String navigationIcon = (String)theme.entryForKey(StringUtils.machineFormat("%s.NavigationIcon", prefix));

        if (navigationIcon == null)
            navigationIcon = navigationIconIfNotDefined(prefix);

        setNavigationIcon(navigationIcon);

        String icons = (String)theme.entryForKey(StringUtils.machineFormat("%s.Icons", prefix));

        if (icons == null)
            icons = iconsIfNotDefined(prefix);

        setIcons(icons);
    }

    /**
     * Reads appcompat Toolbar's private mTitleTextView by reflection; any failure gives null, and
     * callers then leave the title unstyled.
     */
    private TextView titleView() {
        TextView view = null;

        try {
            Field titleField = Toolbar.class.getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            view = (TextView) titleField.get(this);
        } catch (Exception e) {

        }

        return view;
    }

    /**
     * Returns the first provider with a non-zero resource id for the name. If none has one, it
     * returns the last provider in the list, so it never returns null while the list is non-empty.
     */
    private PPToolbarIconsProvider toolbarIconsDelegate(String icon) {
        for (PPToolbarIconsProvider provider : _toolbarIconsDelegates) {
            if (provider.iconResourceID(icon) != 0)
                return provider;
        }

        return _toolbarIconsDelegates.get(_toolbarIconsDelegates.size() - 1);
    }

    public PPToolbar(Context context) {
        super(context);
        initToolbar(context, null);
    }

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolbar(context, attrs);
    }

    public PPToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initToolbar(context, attrs);
    }

    /**
     * Returns 0x010101 when the background is not a ColorDrawable.
     */
    public int backgroundColor() {
        if (getBackground() instanceof ColorDrawable) {
            return ((ColorDrawable)getBackground()).getColor();
        }
        return 0x010101;
    }

    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        // Pads the top by the system window inset so the bar's content sits below the status bar;
        // the other paddings are kept.
        setPadding(getPaddingLeft(), windowInsets.getSystemWindowInsetTop(), getPaddingRight(), getPaddingBottom());

        return super.onApplyWindowInsets(windowInsets);
    }

    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The first changed layout only records the width. Later changes rebuild the icons, so the
        // IF_ROOM decision follows the new width.
        if (changed) {
            if (initialWidth < 0)
                initialWidth = r - l;
            else
                resetIcons();
        }
    }

    public void resetIcons() {
        setIcons(_requestedIcons);
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        _delegates.add(delegate);
    }

    /**
     * Names are lower-cased before lookup, and an unknown name is ignored.
     */
    public void setIconDrawable(String icon,Drawable drawable) {
        icon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(icon)) {
            _icons.get(icon).setIcon(drawable);
            _icons.get(icon).getIcon().invalidateSelf();
        }
    }

    public void setIconEnabledState(String icon, boolean state) {
        icon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(icon)) {
            _icons.get(icon).setEnabled(state);
            _icons.get(icon).getIcon().invalidateSelf();
        }
    }

    public void setIconSelectedState(String icon, boolean state) {
        icon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(icon)) {
            ((PPStateDrawable) _icons.get(icon).getIcon()).setSelected(state);
            _icons.get(icon).getIcon().invalidateSelf();
        }
    }

    public void setIconText(String icon, String text) {
        icon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(icon)) {
            _icons.get(icon).setTitle(text);
        }
    }

    /**
     * Only updates the invalid list; the menu changes when setIcons next runs, through resetIcons
     * or a layout width change.
     */
    public void setIconValidity(String icon, boolean valid) {
        icon = icon.toLowerCase(Locale.getDefault());

        if (valid && _invalidIcons.contains(icon)) {
            _invalidIcons.remove(icon);
        } else if (!valid && !_invalidIcons.contains(icon)) {
            _invalidIcons.add(icon);
        }
    }

    public void setIconVisibleState(String icon, boolean state) {
        icon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(icon)) {
            _icons.get(icon).setVisible(state);
            _icons.get(icon).getIcon().invalidateSelf();
        }
    }

    public void setLogo(int resourceID) {
        _logoResource = resourceID;

        // Both 0 and -1 mean no logo.
        if (resourceID == 0 || resourceID == -1) {
            super.setLogo(null);
        } else {
            super.setLogo(resourceID);

            ImageView imageView = logoView();

            if (imageView != null) {
                ViewGroup.LayoutParams rlp = imageView.getLayoutParams();
                // Fixes the logo height to the toolbar_logo_height dimension and aligns the image
                // to its start, keeping its aspect ratio.
                rlp.height = (int)Application.context().getResources().getDimension(R.dimen.toolbar_logo_height);
                imageView.setLayoutParams(rlp);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
    }

    /**
     * A name with no resource id removes the navigation icon and its click listener; otherwise
     * clicks go through handleIconClick with the lower-cased name.
     */
    public void setNavigationIcon(String icon) {
        int resID = toolbarIconsDelegate(icon).iconResourceID(icon);

        if (resID != 0) {
            final String finalIcon = icon.toLowerCase(Locale.getDefault());

            super.setNavigationIcon(new PPStateDrawable(resID, _tintColor));
            super.setNavigationContentDescription(PPStringUtils.get(toolbarIconsDelegate(icon).textResourceID(icon)));
            super.setNavigationOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    handleIconClick(finalIcon);
                }
            });

            colorNavigationIcon();
        } else {
            super.setNavigationIcon(null);
            super.setNavigationOnClickListener(null);
        }
    }

    /**
     * Changes the title and navigation icon at once; menu icons pick up the new tint when they are
     * next recoloured.
     */
    public void setTintColor(int tintColor) {
        _tintColor = tintColor;
        super.setTitleTextColor(tintColor);

        colorNavigationIcon();
    }

    public void setTitle(String title) {
        super.setTitle(title);

        // An empty or null title shows the stored logo instead. Any other title hides the logo and
        // applies the prefix font with a default size of 24.
        if (_logoResource != 0 && (title == null || title.equals(""))) {
            super.setLogo(_logoResource);
        } else {
            super.setLogo(null);
            setTitleFont(PPTheme.currentTheme().fontForKey(StringUtils.machineFormat("%s.Font", themePrefix), 24.0f));
        }
    }

    public int tintColor() {
        return _tintColor;
    }

    /**
     * Asks each current icon's provider to update from the context map, and redraws only the icons
     * whose provider reports a change.
     */
    public void updateToolbarIconsWithContext(Map context) {
        for (String icon : _icons.keySet()) {
            PPToolbarIconsProvider delegate = toolbarIconsDelegate(icon);

            if (delegate != null) {
                if (delegate.updateWithContext(icon, context) == true) {
                    _icons.get(icon).getIcon().invalidateSelf();
                }
            }
        }
    }
}
