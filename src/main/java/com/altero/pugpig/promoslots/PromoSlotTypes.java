/*
 * Promo categories the manager uses to decide who sees a promo.
 */
package com.altero.pugpig.promoslots;

public enum PromoSlotTypes {
	Generic, Marketing, Private
}
