/*
 * A RelativeLayout that shows one promotional image and fades it in once loaded. It picks, from
 * several image sizes, the one that best fits its current layout size, fetches it through the
 * shared PromoSlotsManager, and hides a progress view when the image arrives. The manager fills
 * each slot's metadata through the setters and by writing fields directly. The view re-fetches its
 * image only when onLayout sees its size change. imageUrls and imageDimensions are parallel lists:
 * the size at index i describes the URL at index i.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

public class PromoSlot extends RelativeLayout {
	
	private String identifier;
	private String placement;
	/**
	 * Package-private so the manager can assign it directly; null means the slot has no document
	 * filter.
	 */
	ArrayList<String> filterKeys;
	private PromoSlotTypes type;
	private int spacing;
	private ArrayList<URL> imageUrls;
	private ArrayList<Size> imageDimensions;
	private int layoutWidth;
	private int layoutHeight;
	private ImageView imageView;
	private ImageView.ScaleType imageScaleType;
	private URL link;
	/**
	 * Sort key the manager orders slots by, ascending.
	 */
	int rank;
	
	private View activityIndicator;
	
	/**
	 * lastLayoutSize starts at 0x0, so the first layout with a non-zero size triggers an image
	 * fetch; tempLayoutSize is reused on every layout pass for the comparison.
	 */
	private final Size lastLayoutSize = new Size(0, 0);
	private final Size tempLayoutSize = new Size(0, 0);
	
	private View.OnClickListener onClickListener = null;
	
	/**
	 * Counts failed downloads over the slot's whole life and is never reset, so at most two
	 * retries follow the first failure.
	 */
	private int imageDownloadAttempts = 0;
	
	public PromoSlot(Context context) {
		super(context);
		init(context);
	}
	
	public PromoSlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PromoSlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Each candidate is compared by width if landscape and by height otherwise, using the
	 * candidate's orientation for the running best as well. A best smaller than the view is
	 * replaced by any larger candidate, and after that only by a closer one that stays at least as
	 * large. Example, view 300x200 with 200x100, 400x200, 320x240: 200x100 (-100) beats the 0x0
	 * start (-300), 400x200 (+100) beats it, then 320x240 (+20) wins.
	 */
	private URL URLForSize() {
		Size bestSize = new Size(0, 0);
		
		for (Size size : imageDimensions) {
			// compare along the width for landscape sizes and along the height otherwise
			boolean landscape = size.width > size.height;
			float delta = landscape ? (size.width - this.getWidth() * 1.0f) : (size.height - this.getHeight() * 1.0f);
			float bestDelta = landscape ? (bestSize.width - this.getWidth() * 1.0f) : (bestSize.height - this.getHeight() * 1.0f);
			
			// the bestsize will start smaller than the view. Any larger size is preferable as long as change is smaller than the delta
			// once a size bigger than the current one is found, then comparing absolute values is acceptable
			if ((bestDelta < 0 && delta > 0) || Math.abs(bestDelta) > Math.abs(delta) && !(bestDelta > 0 && delta < 0)) {
				bestSize = size;
			}
		}
		
		// An index outside imageUrls, for instance when nothing replaced the 0x0 start, falls back
		// to the first URL.
		int index = imageDimensions.indexOf(bestSize);
		return index >=0 && index < imageUrls.size() ?  imageUrls.get(index) : imageUrls.get(0);
	}
	
	private void init(Context context) {
		
		PromoSlot.inflate(context, R.layout.promo_slot, this);
		
		this.imageView = (ImageView) findViewById(R.id.promoImage);
		// imageScaleType is still null here, so the setter's change check passes and FIT_CENTER
		// reaches the image view.
		setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		
		this.activityIndicator = findViewById(R.id.promoProgress);
		this.activityIndicator.setVisibility(View.GONE);
	}
	
	private void layoutSubviews() {
		this.updateImage();
	}
	
	private void updateImage() {
		// The indicator stays visible if the URL is null or the downloaded bytes cannot be
		// decoded.
		this.activityIndicator.setVisibility(View.VISIBLE);
		
		final URL url = URLForSize();
		
		if (url == null) {
			return;
		}
		
		PromoSlotsManager.sharedInstance().fetchDataForURL(url, new RunnableWith<byte[]>() {
			public void run(byte[] data) {
				if (data != null) {
					Bitmap image = BitmapUtils.decodeByteArray(data);
					if (image != null) {
						imageView.setImageBitmap(image);
						imageView.animate().alpha(1).setDuration(300);
						activityIndicator.setVisibility(View.GONE);
					}
				} else {
					imageDownloadAttempts++;
					if (imageDownloadAttempts <= 2) {
						// Retries by method name, so renaming updateImage breaks it; the delay
						// grows with the attempt count, 20 then 40.
						Dispatch.performSelectorAfterDelay(PromoSlot.this, "updateImage", null, imageDownloadAttempts * 20);
					}
				}
			}
		});
	}
	
	/**
	 * Lists and URLs are shared by reference, not duplicated. The scale type is not carried over,
	 * so the copy starts at FIT_CENTER. The click listener is reused, so a manager-built listener
	 * still reports the original slot.
	 */
	public PromoSlot copy() {
		PromoSlot promo = new PromoSlot(this.getContext());
		
		promo.identifier = this.identifier;
		promo.placement = this.placement;
		promo.filterKeys = this.filterKeys;
		promo.type = this.type;
		promo.spacing = this.spacing;
		promo.imageUrls = this.imageUrls;
		promo.imageDimensions = this.imageDimensions;
		promo.layoutWidth = this.layoutWidth;
		promo.layoutHeight = this.layoutHeight;
		promo.link = this.link;
		promo.rank = this.rank;
		promo.setOnClickListener(this.onClickListener);
		
		return promo;
	}
	
	public ArrayList<String> filterKeys() {
		return this.filterKeys;
	}
	
	public String identifier() {
		return this.identifier;
	}
	
	public ArrayList<URL> imageUrls() {
		return this.imageUrls;
	}
	
	public int layoutHeight() {
		return this.layoutHeight;
	}
	
	public int layoutWidth() {
		return this.layoutWidth;
	}
	
	public URL link() {
		return this.link;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		this.tempLayoutSize.width = this.getWidth();
		this.tempLayoutSize.height = this.getHeight();
		
		// Re-fetching only on a real size change keeps repeated layout passes from starting new
		// downloads.
		if (!this.lastLayoutSize.equals(this.tempLayoutSize)) {
			this.layoutSubviews();
			this.lastLayoutSize.width = this.tempLayoutSize.width;
			this.lastLayoutSize.height = this.tempLayoutSize.height;
		}
	}
	
	public String placement() {
		return this.placement;
	}
	
	/**
	 * Uses the aspect ratio of the first image size; for 320x240 and width 160 this gives 120.
	 */
	public float promoHeightForWidth(float width) {
		Size firstSize = this.imageDimensions.get(0);
		return width * firstSize.height / firstSize.width;
	}
	
	public float promoWidthForHeight(float height) {
		Size firstSize = this.imageDimensions.get(0);
		return height * firstSize.width / firstSize.height;
	}
	
	public void setIdentifier(String id) {
		this.identifier = id;
	}
	
	public void setImageDimensions(ArrayList<Size> dims) {
		this.imageDimensions = dims;
	}
	
	public void setImageScaleType(ImageView.ScaleType scaleType) {
		if (this.imageScaleType != scaleType) {
			this.imageScaleType = scaleType;
			if (this.imageView != null) {
				this.imageView.setScaleType(this.imageScaleType);
			}
		}
	}
	
	public void setImageUrls(ArrayList<URL> urls) {
		this.imageUrls = urls;
	}
	
	public void setLayoutHeight(int height) {
		this.layoutHeight = height;
	}
	
	public void setLayoutWidth(int width) {
		this.layoutWidth = width;
	}
	
	public void setLink(URL link) {
		this.link = link;
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		super.setOnClickListener(onClickListener);
	}
	
	public void setPlacement(String placement) {
		this.placement = placement;
	}
	
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	public void setType(PromoSlotTypes type) {
		this.type = type;
	}
	
	public int spacing() {
		return this.spacing;
	}
	
	public PromoSlotTypes type() {
		return this.type;
	}
	
}
