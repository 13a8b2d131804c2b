/*
 * Callbacks the manager sends to its top delegate on promo changes and clicks.
 */
package com.altero.pugpig.promoslots;

import java.net.URL;

public interface PromoSlotsManagerDelegate {
	void promoSlotsChanged();
	
	boolean promoSlotDidClickLink(PromoSlot promo, URL linkURL);
	void promoSlotDidExecuteCommand(PromoSlot promo, URL command);
}
