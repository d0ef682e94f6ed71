package com.cyreno.advertising;

/**
 * One source entry of a tier: the adapter that the source name in the tier config stands for.
 */
public class MWTierSource {
	MWAdNetAdapter adapter;

	MWTierSource(MWAdNetAdapter adapter) {
		this.adapter = adapter;
	}
}
