/*
 * Wraps one story's JSON and reads its fields, whatever shape the JSON arrives in. `init` sorts
 * the input into two objects: `jsonStory` is the entry that most getters read, and
 * `jsonAugmentedStory` is the wrapper that holds x-id, feedid and originalBaseURL. The URL getters
 * resolve relative values against that originalBaseURL. The lock and visibility checks combine the
 * cached entitlements and the paywall flag with the `App.getAuth()` state. `annotate` builds the
 * wrapper shape that `init` recognises, and the navigator and header styles are parsed once, on
 * first request, then cached.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story
{
	/**
	 * getSpreadAffinity matches these names ignoring case; a missing or unrecognised value gives
	 * none.
	 */
	public enum SpreadAffinity {
		none, auto, left, right;
	}

	public static class NavigatorStyle {
		public final boolean skipPageNumber;

		/**
		 * Options are comma-separated, each optionally key=value, and only the key is compared, so
		 * "a=1,skip_page_number=false" still sets skipPageNumber to true; a null or empty string
		 * gives false.
		 */
		private NavigatorStyle(final String stringStyle) {
            final boolean noOptions = TextUtils.isEmpty(stringStyle);

            boolean skip = false;
            if (!noOptions) {
                final String[] options = stringStyle.split(",");
                if (options != null) {
                    for (String option : options) {
                        final String[] keyValue = option.split("=");
                        final String key = keyValue[0];

                        if ("skip_page_number".equals(key)) {
                            skip = true;
                        }
                    }
                }
            }

			skipPageNumber = skip;
		}
	}

	public static class HeaderStyle {

		private final String display;

		private final int tintColour;
		private final int backgroundColour;

        /**
         * Parses a "key:value;key:value" string into a JSONObject; options without a colon are
         * dropped, and only the text between the first and second colon is kept as the value. Keys
         * are not trimmed, so " tintcolor" with a leading space is not found.
         */
        private HeaderStyle(final String stringStyle) {
            final JSONObject style = new JSONObject();
            if (!TextUtils.isEmpty(stringStyle)) {
                final String[] options = stringStyle.split(";");
                if (options != null) {
                    for (String option : options) {
                        final String[] keyValue = option.split(":");
                        if (keyValue.length > 1) {
                            JSONUtils.put(style, keyValue[0], keyValue[1]);
                        }
                    }
                }
            }

            final String displayValue = style.optString("display").trim();
            // For example "display:text(Latest)" gives "Latest": substring drops the five
            // characters of "text(" and the closing bracket; any other form leaves display null.
            if (!TextUtils.isEmpty(displayValue) && displayValue.startsWith("text(") && displayValue.endsWith(")")) {
                display = displayValue.substring(5, displayValue.length()-1);
            }
            else {
                display = null;
            }

            tintColour = ColourUtils.loadColour(style, "tintcolor");
            backgroundColour = ColourUtils.loadColour(style, "backgroundcolor");

		}

		public String getDisplay() {
			return this.display;
		}

		public int getTintColour() {
            // 65793 marks a colour that was not set; fall back to the theme
            if (tintColour == 65793) {
                return App.getTheme().getContent_toolbar_tintColour();
            }
            return tintColour;
		}

		public int getBackgroundColour() {
            // 65793 marks a colour that was not set; fall back to the theme
            if (backgroundColour == 65793) {
                return App.getTheme().getContent_toolbar_backgroundColour();
            }
            return backgroundColour;
		}
	}

	/**
	 * Filled once from the entry's entitlements array during init and read by isProtected and
	 * isEntitled, so later edits to jsonStory do not change it.
	 */
	private Set<String> cachedEntitlements;

	/**
	 * Both styles are built on first request and reused afterwards.
	 */
	private NavigatorStyle navigatorStyle;
	private HeaderStyle headerStyle;
	/**
	 * The entry that the field getters read; init never leaves it null, falling back to the whole
	 * input.
	 */
	public JSONObject jsonStory;
	/**
	 * The wrapper that holds x-id, feedid and originalBaseURL; it can be an empty object when the
	 * input had no wrapper.
	 */
	public JSONObject jsonAugmentedStory;

	//can be null if not present
	public Integer indexInTimeline;
	
	public Story(final JSONObject jsonStory) {
		init(jsonStory);
	}

	public Story(final String jsonString) {
		init(JSONUtils.parse(jsonString));
	}

	/**
	 * Resolution order: a "story" key wraps the entry under "entry"; otherwise an "entry" key
	 * makes the input itself the wrapper; otherwise a "stories" array of exactly one element
	 * serves as both entry and wrapper; otherwise the input is used as the bare entry.
	 */
	private void init(final JSONObject jsonStory) {
		//Stories are sometimes 'augmented'.
		//The 'AugmentedStory' contains extra information
		//The good old fashioned story is also inside, inside the sub property 'entry'
		//Getter functions on Story read the properties of the good old fashioned story
		jsonAugmentedStory = jsonStory.optJSONObject("story");
		if (jsonAugmentedStory != null) {
            this.jsonStory = jsonAugmentedStory.optJSONObject("entry");
		}
		else {
            this.jsonStory = jsonStory.optJSONObject("entry");
            if (this.jsonStory != null) {
                jsonAugmentedStory = jsonStory;
            }
            else {
                // With no wrapper, getXId, getFeedId and getOriginalBaseUrl find none of their
                // keys.
                jsonAugmentedStory = new JSONObject();
            }
		}

		if (this.jsonStory == null) {
            final JSONArray stories = jsonStory.optJSONArray("stories");
            if(stories != null && stories.length() == 1) {
                this.jsonStory = (JSONObject) stories.opt(0);
                if(this.jsonStory == null) {
                    jsonAugmentedStory = new JSONObject();
                }
                else {
                    jsonAugmentedStory = this.jsonStory;
                }
            }
		}

		if (this.jsonStory == null) {
			this.jsonStory = jsonStory;
		}

		// Read from the object passed in, not from the entry. Because -1 stands for "absent", an
		// explicit index of -1 also leaves indexInTimeline null.
		final int idx = jsonStory.optInt("index", -1);
		if (idx != -1) {
			indexInTimeline = idx;
		}

		cachedEntitlements = JSONUtils.toLinkedHashSet(this.jsonStory.optJSONArray("entitlements"));
	}

	public String getXId() {
		return JSONUtils.string(jsonAugmentedStory, "x-id");
	}

	public String getFeedId() {
		return JSONUtils.string(jsonAugmentedStory, "feedid");
	}

	private String getOriginalBaseUrl() {
		return JSONUtils.string(jsonAugmentedStory, "originalBaseURL");
	}

	public String getId() {
		return JSONUtils.string(jsonStory, "id");
	}
	
	public String getTitle() {
		return JSONUtils.string(jsonStory, "title");
	}

	public String getType() {
		return JSONUtils.string(jsonStory, "type");
	}

	public String getSection() {
		return JSONUtils.string(jsonStory, "section");
	}

	public String getAuthor() {
		return JSONUtils.string(jsonStory, "author");
	}

	public String getLayout() {
		return JSONUtils.string(jsonStory, "layout");
	}

	public String getOriginId() {
		return JSONUtils.string(jsonStory, "originid");
	}

	public String getLocation() {
		return JSONUtils.string(jsonStory, "location");
	}

	public String getDescription() {
		return JSONUtils.string(jsonStory, "description");
	}

	public String getSource() {
		return JSONUtils.string(jsonStory, "source");
	}

	/**
	 * An empty field gives "" without trying to resolve; a value that cannot be resolved against
	 * originalBaseURL also gives "".
	 */
	public String getThumbnailUrl() {
		final String thumbnailUrl = JSONUtils.string(jsonStory, "thumbnailurl");
		if (TextUtils.isEmpty(thumbnailUrl)) {
			return "";
		}
		final URL absoluteUrl = URLUtils.URLWithString(thumbnailUrl, URLUtils.URLWithString(this.getOriginalBaseUrl()));
		return absoluteUrl != null ? absoluteUrl.toString() : "";
	}

	public String getAlternateThumbnailUrl() {
		final String thumbnailUrl = JSONUtils.string(jsonStory, "alt_thumbnail_url");
		if (TextUtils.isEmpty(thumbnailUrl)) {
			return "";
		}
		final URL absoluteUrl = URLUtils.URLWithString(thumbnailUrl, URLUtils.URLWithString(this.getOriginalBaseUrl()));
		return absoluteUrl != null ? absoluteUrl.toString() : "";
	}

	/**
	 * The direct dfpadunitid field wins; otherwise the term of the first category with the ad-unit
	 * scheme is used, and null comes back when neither exists.
	 */
	public String getAdUnitId() {
		String adUnitId = JSONUtils.string(jsonStory, "dfpadunitid");
		if (!TextUtils.isEmpty(adUnitId))
			return adUnitId;

		for (Category category : getCategories()) {
			if (category.scheme.equals("http://schema.pugpig.com/dfpadunitid")) {
				return category.term;
			}
		}
		return null;
	}
	
	/**
	 * A missing key reads as false.
	 */
	public Boolean isResourceIntensive() {
		return jsonStory.optBoolean("resource_intensive");
	}


	/**
	 * With no visibility the story is shown. "private" requires entitlement, "marketing" is shown
	 * only while the user is not authorised, and any other value is shown.
	 */
	public boolean isVisibleForAuthorisationState() {
		final String visibility = jsonStory.optString("visibility");

		if (TextUtils.isEmpty(visibility)) {
			return true;
		}

		if ("private".equals(visibility)) {
			return isEntitled();
		}

		if ("marketing".equals(visibility)) {
			return !App.getAuth().isAuthorised();
		}

		return true;
	}
	/**
	 * A missing taxonomy throws at once and gives an empty map. A value that is not an array stops
	 * the loop, but keys added before it stay in the map.
	 */
	public Map<String, String[]> getTaxonomy() {

		final Map<String, String[]> ret = new HashMap<String, String[]>();

		try {
			final JSONObject jsonTaxonomy = jsonStory.getJSONObject("taxonomy");

			final Iterator<String> iter = jsonTaxonomy.keys();
			while (iter.hasNext()) {
				final String key = iter.next();

				final List<String> array = JSONUtils.getStringArrayList(jsonTaxonomy.getJSONArray(key));

				ret.put(key, array.toArray(new String[0]));
			}
		}
		catch(JSONException e) {
			//doesn't exist
		}

		return ret;
	}

	public NavigatorStyle getNavigatorStyle() {
		if (navigatorStyle == null) {
			navigatorStyle = new NavigatorStyle(jsonStory.optString("navigator"));
		}

		return navigatorStyle;
	}

	/**
	 * For example "LEFT" gives left, while "centre" or a missing value gives none.
	 */
	public SpreadAffinity getSpreadAffinity() {

		SpreadAffinity ret = SpreadAffinity.none;

		final String spread_affinity = JSONUtils.string(jsonStory, "spread_affinity");
		if (spread_affinity == null) {
			return ret;
		}

		switch (spread_affinity.toLowerCase()) {
			case "left":
				ret = SpreadAffinity.left;
				break;
			case "right":
				ret = SpreadAffinity.right;
				break;
			case "auto":
				ret = SpreadAffinity.auto;
				break;
		}

		return ret;
	}

	/**
	 * The term of the first category with the header_style scheme feeds HeaderStyle; with none,
	 * HeaderStyle gets null, so display is null and the colours fall back through the theme.
	 */
	public HeaderStyle getHeaderStyle() {
		if (headerStyle == null) {
			String value = null;
			List<Category> categories = getCategories();

			for (Category category : categories) {
				if (category.scheme.equals("http://schema.pugpig.com/header_style")) {
					value = category.term;
					break;
				}
			}

			headerStyle = new HeaderStyle(value);
		}

		return headerStyle;
	}

	/**
	 * Rebuilt from JSON on every call; getHeaderStyle and getAdUnitId each make their own call.
	 */
	public List<Category> getCategories() {
		final JSONArray jsonArray = jsonStory.optJSONArray("categories");
		return Category.fromJSONArray(jsonArray);
	}

	public String getUrl() {
		return JSONUtils.string(jsonStory, "url");
	}

	/**
	 * Unlike the other URL getters, an empty url is not short-circuited; any failure to resolve is
	 * reported as a non-fatal exception and gives "".
	 */
	public String getAbsoluteUrl() {
		final URL absoluteUrl = URLUtils.URLWithString(this.getUrl(), URLUtils.URLWithString(this.getOriginalBaseUrl()));
		if (absoluteUrl == null) {
			App.trackNonFatalException(new IllegalStateException(String.format("Story missing Url %s on base %s", this.getUrl(), this.getOriginalBaseUrl())));
			return "";
		}
		return absoluteUrl.toString();
	}

	public String getAlternateUrl() {
		final String url = JSONUtils.string(jsonStory,"alt_url");
		if (TextUtils.isEmpty(url)) {
			return "";
		}

		final URL absoluteUrl =  URLUtils.URLWithString(url, URLUtils.URLWithString(this.getOriginalBaseUrl()));
		return absoluteUrl != null ? absoluteUrl.toString() : "";
	}

        public String getPdfUrl() {
                final String url = JSONUtils.string(jsonStory,"pdf_url");
                return TextUtils.isEmpty(url) ? "" : resolveRelativeUrl(url);
        }

        /**
         * Never returns null; when the key is absent, each call gets a fresh empty array.
         */
        public JSONArray pdfHotspots() {
                final JSONArray hotspots = jsonStory.optJSONArray("pdf_hotspots");
                return hotspots != null ? hotspots : new JSONArray();
        }

	public String resolveRelativeUrl(String url) {
		final URL absoluteUrl = URLUtils.URLWithString(url, URLUtils.URLWithString(this.getOriginalBaseUrl()));
		return absoluteUrl != null ? absoluteUrl.toString() : "";
	}

	public String getShareUrl() {
		return JSONUtils.string(jsonStory, "shareurl");
	}

	boolean isAllDay() {
		return jsonStory.optBoolean("allday");
	}

	/**
	 * Epoch milliseconds, or 0 when the date is missing or unparseable.
	 */
	long getStartDate(){
		return parseDate(JSONUtils.string(jsonStory, "startdate"));
	}
	
	long getEndDate(){
		return parseDate(JSONUtils.string(jsonStory, "enddate"));
	}
	
	public JSONObject getAugmentedStoryJsonObject() {
		return jsonAugmentedStory;
	}

   /**
    * A missing meter reads as "default".
    */
   public String meter() {
		return jsonStory.optString("meter", "default");
	}

	/**
	 * Depends only on the story data, not on the user: it is true whenever there are entitlements
	 * or paywall_locked is set, even if isLocked is false for an authorised user.
	 */
	public boolean isProtected() {
		return (!cachedEntitlements.isEmpty() || jsonStory.optBoolean("paywall_locked"));
	}

	/**
	 * Checks run in order. With auth disabled the story is always entitled. A non-empty
	 * entitlement list needs authorisation for any one of its feeds, so ["a","b"] with access to
	 * "b" passes. Failing that, paywall_locked needs authorisation for the story's own feed id.
	 */
	private boolean isEntitled() {
		// If not using auth, don't get dragged through any checks
		if(!App.getAuth().isEnabled()) {
			return true;
		}

		// First check for a list of entitlements
		if (!cachedEntitlements.isEmpty()) {
			for (String feedId : cachedEntitlements) {
				if (App.getAuth().isAuthorisedForFeed(feedId)) {
					return true;
				}
			}
			return false;
		}

		// Otherwise, if this is locked, the user needs a subscription specific to this feed
		if (jsonStory.optBoolean("paywall_locked")) {
			return App.getAuth().isAuthorisedForFeed(getFeedId());
		}

		return true;
	}

	/**
	 * @return true if the story should be locked, false if visible
	 */
	public boolean isLocked() {
		return !isEntitled();
	}


	public String getPartition() {
        return JSONUtils.string(jsonStory, "partition");
    }

    public boolean isShareable() {
		return !TextUtils.isEmpty(getShareUrl());
	}

	public boolean isCalendarEvent() {
		// Both dates must be positive, and a parse failure yields 0, so a bad date also makes this
		// false.
		return !TextUtils.isEmpty(getTitle()) && getStartDate() > 0 && getEndDate() > 0;
	}

	@Override
	public String toString() {
		return jsonAugmentedStory.toString();
	}
	
	/**
	 * ISO_DATE_TIME must carry an offset or zone here: a value ending in Z parses, while a local
	 * date-time without one fails ZonedDateTime.parse, is logged, and gives 0.
	 */
	private long parseDate(final String dateString) {
		if(dateString==null || dateString.isEmpty()) 
			return 0L;
		try {
			DateTimeFormatter fmt = DateTimeFormatter.ISO_DATE_TIME;
			ZonedDateTime datetime = ZonedDateTime.parse(dateString, fmt);
			return datetime.toInstant().toEpochMilli();
		}
		catch(Exception ex) {
			App.getLog().w("Invalid date format: %s %s", ex.getLocalizedMessage(), dateString);
			return 0L;
		}
	}

	/**
	 * Wraps a story entry with its x-id, feed id and base URLs.
	 */
	public static JSONObject annotate(final JSONObject in, final String feedId, final String originalBaseURL) {
		// The x-id is the existing x-id, else the url, else the id; so {"id":"7","url":"a.html"}
		// gets x-id "a.html". Non-empty arguments override the stored feedid and originalBaseURL,
		// and baseURL is recomputed through the URL writer only when originalBaseURL is passed. A
		// null input gives null.
		if (in != null) {
			final String id = in.optString("id");
			final String url = in.optString("url");
			final String xid = in.optString("x-id");

			String x_id = id;
			if (TextUtils.isEmpty(xid)) {
				if (!TextUtils.isEmpty(url)) {
					x_id = url;
				}
			}
			else {
				x_id = xid;
			}

			// An input that is already wrapped keeps its inner entry, so annotating twice does not
			// nest.
			JSONObject entry = in.optJSONObject("entry");
			if (entry == null) {
				entry = in;
			}

			final JSONObject out = new JSONObject();
			JSONUtils.put(out, "x-id", x_id);
			JSONUtils.put(out, "entry", entry);
			JSONUtils.put(out, "feedid", TextUtils.isEmpty(feedId) ? in.optString("feedid") : feedId);
			JSONUtils.put(out, "originalBaseURL", !TextUtils.isEmpty(originalBaseURL) ? originalBaseURL : in.optString("originalBaseURL"));
			JSONUtils.put(out, "baseURL", !TextUtils.isEmpty(originalBaseURL) ? App.getURLWriter().noxyURL(originalBaseURL) : in.optString("baseURL") );

			return out;
		}

		return null;
	}

	/**
	 * Keeps first-seen order, drops duplicates and skips empty entries.
	 */
	public Set<String> getPrefetchURLs() {
		final Set<String> set = new LinkedHashSet<>();
		JSONArray prefetch = jsonStory.optJSONArray("prefetch");
		if(prefetch != null) {
			for(int i = 0; i < prefetch.length(); ++i) {
			  String url = JSONUtils.string(prefetch, i);
			  if(!TextUtils.isEmpty(url)) {
			  	 set.add(url);
				}
			}
		}
		return set;
	}

}
