/*
 * Loads promo slot definitions from a JSON feed whose URL is read from the OPDS feed, and turns
 * each entry into a PromoSlot view. It also serves image bytes for those views through a file
 * cache. sharedInstance builds the single instance, restores the last source URL from an archived
 * info file, loads the cached JSON, then listens for OPDS changes. refreshOPDSFeed downloads newer
 * JSON, and updatePromoDataToPromos swaps the promo list, evicts images no longer referenced and
 * notifies the delegate. Delegates form a stack, and only the top one receives change and click
 * callbacks.
 */
package com.altero.pugpig.promoslots;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class PromoSlotsManager {
	
	/**
	 * Created on the first sharedInstance call and kept afterwards.
	 */
	private static PromoSlotsManager sharedInstance = null;
	
	private URL sourceURL;
	private ArrayList<PromoSlot> promos;
	private FileURLCache cache;
	
	/**
	 * Stack of delegates; the last element is the active one.
	 */
	private ArrayList<PromoSlotsManagerDelegate> delegates = new ArrayList<PromoSlotsManagerDelegate>();
	
	private String basePath() {
		return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGPromoSlots");
	}
	
	/**
	 * Returns null rather than an empty set when no promos are loaded, which lets
	 * updatePromoDataToPromos skip eviction.
	 */
	private HashSet<Serializable> currentPromoAssetURLs() {
		if (this.promos == null) {
			return null;
		}
		
		HashSet<Serializable> assets = new HashSet<Serializable>();
		for (PromoSlot promo : this.promos) {
			ArrayList<URL> imageUrls = promo.imageUrls();
			for (int i = 0; i < imageUrls.size(); i++) {
				URL url = imageUrls.get(i);
				assets.add(url);
			}
		}
		
		return assets;
	}
	
	/**
	 * Keeps the two built-in filter names as they are and treats any other key as a tag that must
	 * contain "/", which is replaced by "~#~"; "section/news" becomes "section~#~news". One
	 * invalid key, including a null one read as "", rejects the whole list, and an empty result is
	 * also returned as null.
	 */
	private ArrayList<String> filterKeysForArray(ArrayList<String> array) {
		if (array == null) {
			return null;
		}
		
		ArrayList<String> result = new ArrayList<String>(array.size());
		for (String key1 : array) {
			String key = key1 != null ? key1 : "";
			
			// if not a special key
			if (!key.equalsIgnoreCase("PPAllDocumentFilter") && !key.equalsIgnoreCase("PPDownloadedDocumentFilter")) {
				// assume it is a tag, if not, then fail
				if (!key.contains("/")) {
					PPLog.Log("PromoSlotsManager: filterKeysForArray: ERROR: invalid key: %s", key);
					return null;
				}
				
				key = key.replace("/", "~#~");
			}
			
			result.add(key);
		}
		
		return result.size() > 0 ? result : null;
	}

	/**
	 * Parses the part after the first 'x' or 'X', so "320x240" gives 240; without an 'x' the whole
	 * string is parsed.
	 */
	private float heightForDimensionString(String string) {
		if (string == null) {
			return 0;
		}
		
		int marker = string.toLowerCase(Locale.getDefault()).indexOf('x');
		String subString = string.substring(marker + 1);
		return StringUtils.stringFloatValue(subString);
	}
	
	private int heightForLayoutString(String string) {
		if (string == null) {
			return 0;
		}

		int marker = string.toLowerCase(Locale.getDefault()).indexOf('x');
		String subString = string.substring(marker + 1);
		return StringUtils.stringIntegerValue(subString);
	}
	
	private String infoPath() {
		// No separator is added, so the archive sits beside the cache folder as KGPromoSlotsinfo.
		return basePath() + "info";
	}
	
	/**
	 * Returns this so sharedInstance can construct and initialise in one expression.
	 */
	private Object init() {
		this.cache = new FileURLCache(basePath());
		
		Dictionary dict = (Dictionary)PPKeyedUnarchiver.unarchiveObjectWithFile(this.infoPath());
		if (dict != null) {
			this.sourceURL = (URL)dict.objectForKey("KGPromoSlotsManagerSourceURL");
		}
		
		if (this.sourceURL != null) {
			this.loadPromosFromJSONData(this.cache.dataForURL(this.sourceURL));
		}
		
		// The observer method is found by name, so refreshOPDSFeed must keep that name and
		// signature.
		NotificationCenter.addObserver(this, "refreshOPDSFeed", DocumentManager.OPDSChangedNotification, null);
		
		return this;
	}
	
	/**
	 * Each entry reads "os" or "os-device", and an empty or "*" part matches anything. On a
	 * tablet, "*-tablet" and "android" match while "ios" and "android-phone" do not. A null or
	 * empty list allows every platform.
	 */
	private boolean isSupportedPlatform(ArrayList<String> platforms) {
		if (platforms == null || platforms.size() == 0) {
			return true;
		}
		
		String phoneOrTablet = PPTheme.isPhone() ? "phone" : "tablet";
		
		for (String platform : platforms) {
			String[] parts = platform.split("-");
			String os = parts[0].toLowerCase();
			
			if (os.length() != 0 && !os.equals("*") && !os.equals("android")) {
				continue;
			}
			
			if (parts.length == 1) {
				return true;
			}
			
			String phoneOrTabletDescription = parts[1].toLowerCase();
			if (phoneOrTabletDescription.length() != 0 && !phoneOrTabletDescription.equals("*") && !phoneOrTabletDescription.equals(phoneOrTablet)) {
				continue;
			} else {
				return true;
			}
		}
			
		return false;
	}
		
	private void loadPromosFromJSONData(byte[] data) {
		if (data == null) {
			return;
		}
		
		String string = StringUtils.stringWithData(data, "UTF-8");
		
		// Top-level keys are promo identifiers mapping to each promo's settings; if parsing yields
		// null, the current promos stay untouched.
		Dictionary json = (Dictionary)PPJSONSerialization.deserializeDictionary(string);
		if (json != null) {
			ArrayList<PromoSlot> promos = new ArrayList<PromoSlot>();
									
			for (String promoID : json.allKeys()) {
				Dictionary promoData = (Dictionary)json.objectForKey(promoID);
				if (!this.isSupportedPlatform((ArrayList<String>)promoData.objectForKey("platforms"))) {
					continue;
				}
				
				PromoSlot promo = this.promoWithDictionary(promoID, promoData);
				promos.add(promo);
			}
			
			// sort based on rank.
			Collections.sort(promos, new Comparator<PromoSlot>() {
				@Override
				public int compare(final PromoSlot promo1, final PromoSlot promo2) {
					int rankDiff = promo1.rank - promo2.rank;
					return rankDiff;
				}
			});
			
			this.updatePromoDataToPromos(promos);
		}
	}
	
	/**
	 * The sizes keep the order of images.url so URLForSize can map a chosen size back to its URL
	 * by index.
	 */
	private ArrayList processedDimensionsArray(ArrayList array) {
		
		ArrayList<Size> result = new ArrayList<Size>(array.size());
		
		for (int i = 0; i < array.size(); i++) {
			String dimString = (String)array.get(i);
			float width = this.widthForDimensionString(dimString);
			float height = this.heightForDimensionString(dimString);
			result.add(new Size(width, height));
		}
		
		return (ArrayList) result.clone();
	}
	
	private ArrayList processedURLsArray(ArrayList array) {
		ArrayList<URL> result = new ArrayList<URL>(array.size());
		
		for (int i = 0; i < array.size(); i++) {
			String urlString = (String)array.get(i);
			result.add(URLUtils.URLWithString(urlString));
		}
		 
		return (ArrayList) result.clone();
	}
	
	/**
	 * Links with the pugpig scheme are commands passed to the active delegate and are never
	 * opened. Other links open in the browser unless the active delegate returns false, and open
	 * directly when there is no delegate.
	 */
	private void promoPressed(PromoSlot promo) {
		if (promo.link() == null) {
			return;
		}
		
		boolean shouldInvokeLink;
		
		if (promo.link().getProtocol().equals("pugpig")) {
			shouldInvokeLink = false;
			if (!this.delegates.isEmpty()) {
				this.activeDelegate().promoSlotDidExecuteCommand(promo, promo.link());
			}
		} else {
			shouldInvokeLink = true;
			if (!this.delegates.isEmpty()) {
				shouldInvokeLink = this.activeDelegate().promoSlotDidClickLink(promo, promo.link());
			}
		}
		
		if (shouldInvokeLink) {
			PPBrowserHelper.openURL(promo.link());
		}
	}
	
	private PromoSlot promoWithDictionary(String identifier, Dictionary data) {
		final PromoSlot promo = new PromoSlot(Application.context());
		
		promo.setIdentifier(identifier);
		promo.setPlacement((String)data.objectForKey("placement"));
		promo.filterKeys = this.filterKeysForArray((ArrayList<String>)data.objectForKey("filterkeys"));
		promo.setType(this.typeForString((String)data.objectForKey("promo_type")));
		promo.setSpacing(this.spacingForObject(data.objectForKey("spacing")));
		promo.setImageUrls(this.processedURLsArray((ArrayList)data.objectForKey("images.url")));
		promo.setImageDimensions(this.processedDimensionsArray((ArrayList)data.objectForKey("images.dimensions")));
		
		String layout = (String)data.objectForKey("layout");
		promo.setLayoutWidth(this.widthForLayoutString(layout));
		promo.setLayoutHeight(this.heightForLayoutString(layout));
		
		String link = (String)data.objectForKey("link");
		if (link != null) {
			promo.setLink(URLUtils.URLWithString(link));
		}
		
		// A missing rank gets 999999, placing the promo after ranked ones.
		Integer rank = (Integer)data.objectForKey("rank");
		promo.rank = rank != null ? rank : 999999;
		
		// The listener captures this promo, so clicks on copies still report it.
		promo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promoPressed(promo);
			}
		});
		
		return promo;
	}
	
	private void refreshOPDSFeed(final Notification notification) {
		final OPDSFeed feed = (OPDSFeed)notification.object();
		
		final URL newSourceURL = feed.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@href");
		final Date modifiedString = feed.dateFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified");
		
		// A missing or different URL drops the cached JSON for the old one and persists the new
		// value; persisting null deletes the info file.
		if (newSourceURL == null || (newSourceURL != null && !newSourceURL.equals(this.sourceURL))) {
			if (this.sourceURL != null) {
				this.cache.removeURL(this.sourceURL);
			}
			this.sourceURL = newSourceURL;
			this.synchronize();
		}
		
		if (this.sourceURL != null) {
			Date storedDate = this.cache.lastModifiedDateForURL(this.sourceURL);
			// Downloads when nothing is stored yet or the stored copy is older than the feed's
			// modified date.
			if (storedDate == null || storedDate.compareTo(modifiedString) < 0) {
				final URL dlSourceURL = this.sourceURL;
				this.cache.downloadURL(dlSourceURL, new RunnableWith<Boolean>() {
					@Override
					public void run(Boolean success) {
						// Ignores the result if the source URL changed while the download ran,
						// comparing by external form.
						if (success && sourceURL != null && dlSourceURL.toExternalForm().equals(sourceURL.toExternalForm())) {
							cache.setLastModifiedDate(modifiedString, dlSourceURL);
							byte[] data = cache.dataForURL(dlSourceURL);
							loadPromosFromJSONData(data);
						}
					}
				});
			}
		} else {
			// A feed without a promos link clears all promos and their cached images.
			this.updatePromoDataToPromos(null);
		}
	}
	
	public static PromoSlotsManager sharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = (PromoSlotsManager)(new PromoSlotsManager().init());
		}
		return sharedInstance;
	}
	
	/**
	 * Returns an Integer as it is or parses a string, so "12" gives 12; a string containing 'c'
	 * yields 0, as does null.
	 */
	private int spacingForObject(Object object) {
		if (object == null) {
			return 0;
		}
		
		if (object instanceof Integer) {
			return (Integer)object;
		}
		
		String spacingString = (String)object;
		if (spacingString.indexOf('c') == -1) {
			return StringUtils.stringIntegerValue(spacingString);
		} else {
			return 0;
		}
	}
	
	/**
	 * Persists the current source URL for the next start, or deletes the info file when there is
	 * none.
	 */
	private void synchronize() {
		if (this.sourceURL != null) {
			Dictionary dict = new Dictionary();
			dict.setObject(this.sourceURL, "KGPromoSlotsManagerSourceURL");
			PPKeyedUnarchiver.archiveRootObject(dict, this.infoPath());
		} else if (FileManager.fileExistsAtPath(this.infoPath())) {
			FileManager.removeItemAtPath(this.infoPath());
		}
	}
	
	/**
	 * Ignoring case, "subscription" and "marketing" map to Marketing, "private" to Private, and
	 * anything else, null included, to Generic.
	 */
	private PromoSlotTypes typeForString(String string) {
		String lower = string != null ? string.toLowerCase(Locale.getDefault()) : "";
		
		if (lower.equals("subscription") || lower.equals("marketing")) {
			return PromoSlotTypes.Marketing;
		} else if (lower.equals("private")) {
			return PromoSlotTypes.Private;
		}
		
		return PromoSlotTypes.Generic;
	}
	
	/**
	 * Takes the old asset set before replacing the list, removes from it every URL the new promos
	 * still use, and evicts the rest; old {a,b} and new {b,c} evict only a. Passing null evicts
	 * every old asset. The active delegate is told even if nothing changed.
	 */
	private void updatePromoDataToPromos(ArrayList promos) {
		HashSet current = this.currentPromoAssetURLs();
		if (promos != null) {
			this.promos = promos;
			
			if (current != null) {
				HashSet news = this.currentPromoAssetURLs();
				if (news == null) {
					news = new HashSet();
				}
				current.removeAll(news);
			}
		} else {
			this.promos = null;
		}
		if (current != null) {
			for (Object e : current) {
				URL url = (URL)e;
				this.cache.removeURL(url);
			}
		}
		
		if (!this.delegates.isEmpty()) {
			this.activeDelegate().promoSlotsChanged();
		}
	}
	
	private float widthForDimensionString(String string) {
		if (string == null) {
			return 0;
		}
		
		int marker = string.toLowerCase(Locale.getDefault()).indexOf('x');
		String subString = string.substring(0, marker);
		float value = StringUtils.stringFloatValue(subString);
		return value;
	}
	
	private int widthForLayoutString(String string) {
		if (string == null) {
			return 0;
		}
		
		int marker = string.toLowerCase(Locale.getDefault()).indexOf('x');
		String subString = string.substring(0, marker);
		return StringUtils.stringIntegerValue(subString);
	}
	
	/**
	 * Callers check that delegates is not empty first.
	 */
	protected PromoSlotsManagerDelegate activeDelegate() {
		return this.delegates.get(this.delegates.size() -1);
	}
	
	/**
	 * A cache hit calls completion at once; a miss downloads first and passes null if the download
	 * failed.
	 */
	public void fetchDataForURL(final URL url, final RunnableWith<byte[]> completion) {
		
		byte[] data = this.cache.dataForURL(url);
		
		if (data == null) {
			
			this.cache.downloadURL(url, new RunnableWith<Boolean>() {
				@Override
				public void run(Boolean success) {
					byte[] data = null;
					
					if (success) {
						data = cache.dataForURL(url);
					}
					
					completion.run(data);
				}
			});
		} else {
			completion.run(data);
		}
	}
	
	/**
	 * Removes every occurrence wherever it sits, not just the top.
	 */
	public void popDelegate(PromoSlotsManagerDelegate delegate) {
		int index;
		while ((index = this.delegates.indexOf(delegate)) != -1) {
			this.delegates.remove(index);
		}
	}
	
	/**
	 * Null means no promos are loaded, whereas an empty list means none matched.
	 */
	public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> block) {
		if (this.promos == null) {
			return null;
		}
		ArrayList<PromoSlot> result = new ArrayList<PromoSlot>();
		for (PromoSlot promo : this.promos) {
			if (block.test(promo)) {
				result.add(promo);
			}
		}
		return result;
	}
	
	public ArrayList<PromoSlot> promosWithPlacement(final String placement) {
		return this.promosWithBlock(new Predicate<PromoSlot>() {
			@Override
			public boolean test(PromoSlot promo) {
				String promoPlacement = promo.placement();
				
				// A null placement matches only promos without one.
				if (placement != null) {
					return placement.equals(promoPlacement);
				} else {
					return promoPlacement == null;
				}
			}
		});
	}
	
	/**
	 * Re-pushing an existing delegate moves it to the top instead of adding a duplicate.
	 */
	public void pushDelegate(PromoSlotsManagerDelegate delegate) {
		int index = this.delegates.indexOf(delegate);
		if (index != -1) {
			this.delegates.remove(index);
		}
		this.delegates.add(delegate);
	}
	
	/**
	 * Clears the source URL, its cached JSON, all promo images and the persisted info, then
	 * notifies the delegate.
	 */
	public void removeAllPromos() {
		if (this.sourceURL != null) {
			this.cache.removeURL(this.sourceURL);
		}
		
		this.sourceURL = null;
		
		this.updatePromoDataToPromos(null);
		
		this.synchronize();
	}
	
	public boolean shouldShowFilteredPromoForDocument(PromoSlot promo, Document document) {
		// A promo without filter keys is never shown for a document.
		if (promo != null && promo.filterKeys != null) {
			return PPGroupedDocumentFilter.documentMatchesFilterNames(document, promo.filterKeys);
		}
		return false;
	}
	
	public boolean shouldShowPromo(PromoSlot promo) {
		// Marketing promos linking to host "subscribe" show only when a subscription can be
		// bought, and other Marketing promos only for non-subscribers. Private promos show only
		// for subscribers, Generic promos always.
		if (promo.type() == PromoSlotTypes.Marketing) {
			if (promo.link() != null && "subscribe".equals(promo.link().getHost())) {
				return PPPurchasesManager.sharedManager().canBuySubscription();
			}
			
			return !PPPurchasesManager.sharedManager().isSubscriber();
		} else if (promo.type() == PromoSlotTypes.Private) {
			return PPPurchasesManager.sharedManager().isSubscriber();
		} else {
			return true;
		}
	}
}
