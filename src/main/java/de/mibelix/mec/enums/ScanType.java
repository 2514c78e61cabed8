/*
 * Scan kinds; ordinals follow declaration order, so inserting constants shifts them.
 */
package de.mibelix.mec.enums;

public enum ScanType {
    PICKUP,
    DELIVERY,
    PICKUP_OR_DELIVERY,
    OPEN_PICKUP,
    OPEN_DELIVERY,
	LOAD,
	UNLOAD,
	SEARCH,
	OFFER_TANSFER,
    ACCEPT_TANSFER,
    SIMPLE_TRANSFER,
	SELF_DISPO,
	ADDRESS,
}
