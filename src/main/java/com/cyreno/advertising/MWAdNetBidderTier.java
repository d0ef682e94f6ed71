/*
 * Runs a price auction over the adapters of an existing tier's backfill and sources. The
 * constructor merges both lists into otherSources with no duplicates. startRequests checks caps,
 * then requestOtherAdapters takes the highest-priced ready adapter as currentAdapter and
 * pre-requests the others. Load results arrive through requestSuccess and requestError, which
 * update currentAdapter, and display shows that adapter and clears it. otherActive marks the list
 * as being iterated, and while it is set removeAdapter leaves the list unchanged.
 */
package com.cyreno.advertising;

import android.os.SystemClock;

import java.util.ArrayList;

public class MWAdNetBidderTier extends MWAdNetTier {
	
	ArrayList<MWAdNetAdapter>otherSources;
	int requestCount = 0;
	boolean otherActive;
	int requestOthers;
	
	
	public MWAdNetBidderTier(MWAdNetTier tier) {
		super(tier.controller,tier.config);
		findOtherSources();
		requestOthers = getPositiveIntParam(config,"requestothers",0);
	}

	/**
	 * Clears the bidder flag and detaches the tier from every adapter in both of the tier's lists.
	 */
	protected static void cleanupAdapters(MWAdNetTier tier) {
		if (tier.backfill != null) {
			for (MWAdNetAdapter a : tier.backfill) {
				a.bidder = false;
				a.removeTier(tier);
			}
		}
		if (tier.sources != null) {
			for (MWTierSource source : tier.sources) {
				source.adapter.bidder = false;
				source.adapter.removeTier(tier);
			}
		}
	}
	
	private void findHighestBidder() {
		try {
			// The current adapter's price is the starting bar, and only a strictly higher ready
			// price replaces it: with current 1.50 and ready A 1.50, B 2.00, B wins.
			if (otherSources == null || otherSources.size() == 0) return;
			double highestPrice = 0;
			if (currentAdapter != null) highestPrice = currentAdapter.getAdPrice();
			for (MWAdNetAdapter s : otherSources) {
				if (s.enabled && s.isAdReady() && s.getAdPrice() > highestPrice) {
					currentAdapter = s;
					highestPrice = s.getAdPrice();
				}
			}
			if (currentAdapter != null) log("price=" + highestPrice + " highest bidder " + currentAdapter.sourceName);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	protected void removeAdapter(MWAdNetAdapter a) {
		super.removeAdapter(a);
		// If the removed adapter was the winner, the auction reruns over what is left.
		if (currentAdapter == a) {
			currentAdapter = null;
			findHighestBidder();
		}
		
		if (otherSources == null || otherSources.size() == 0) return;
		try {
			// While the request loop iterates the list, the adapter stays in it; the end-of-loop
			// pass only drops adapters whose enabled flag is false.
			if (!otherActive) {
				log(a.sourceName + " removed from bidder I");
				otherSources.remove(a);
			}
		}
		catch (Throwable t) {}
	}
	
	private void findOtherSources() {
		otherSources = null;
		if (backfill != null) {
			for (MWAdNetAdapter s : backfill) {
				// Created lazily, so it stays null when both lists are null or empty.
				if (otherSources == null) otherSources = new ArrayList<MWAdNetAdapter>();
				if (!otherSources.contains(s)) {
					otherSources.add(s);
					log("adding source " + s.sourceName + " to bidder tier");
				}
			}
		}				
		if (sources != null) {
			for (MWTierSource source : sources) {
				if (otherSources == null) otherSources = new ArrayList<MWAdNetAdapter>();
				if (!otherSources.contains(source.adapter)) {
					otherSources.add(source.adapter);
					log("adding source " + source.adapter.sourceName + " to bidder tier");						
				}
			}
		}				
	}	
	
	@Override
	public boolean startRequests() {
		log("startRequests");
		if (sessionCap > 0 && displays >= sessionCap) return false;
		// Session and saved daily displays count together: dailyCap 10, displays 4, saved 6
		// refuses the request.
		if (dailyCap > 0 && (displays + savedDailyDisplays >= dailyCap)) return false;
		requestCount++;
		selectedByBackfill = false;
		backfillPosition = -1;
		noBackfillOnError = true;
		try {
			requestOtherAdapters();
			return true;
		}
		catch (Throwable t) {
			// an adapter threw in the request loop: the list is no longer being iterated
			otherActive = false;
			return false;
		}
	}
	
	private void requestOtherAdapters() {
		// Guards against re-entry while the loop runs, for example when a synchronous load result
		// triggers another request.
		if (otherActive) {
			log("requestOtherAdapters already active");
			return;
		}
		long startTime = System.currentTimeMillis();
		otherActive = true;
		log("requestOtherAdapters");
		int requests = 0;
		int cached = 0;
		if (otherSources != null && otherSources.size() != 0) {
			double highestPrice = 0;
			if (currentAdapter != null) highestPrice = currentAdapter.getAdPrice();
			long elapsed;
			for (MWAdNetAdapter s : otherSources) {
				if (s.enabled) {
					if (s.isAdReady()) {
						cached++;
						if (s.getAdPrice() > highestPrice) {
							currentAdapter = s;
							highestPrice = s.getAdPrice();
						}
					}
					else {
						// non-bidding sources whose floor is below the current best price are skipped
						if (!s.supportsBidder() && highestPrice > s.priceFloor) {
							log("high price:" + highestPrice + " price floor:" + s.priceFloor + " " + s.sourceName);
							continue;
						}
						else {
							requests++;
							s.preRequest(this);
						}
					}
				}
				elapsed  = System.currentTimeMillis() - startTime;
				// After 2500 ms the remaining adapters are neither counted nor requested, and the
				// disabled-adapter pass is skipped.
				if (elapsed > 2500) {
					log("requestOtherAdapters time exceeded");	
					log("requests on " + requests + " of " + otherSources.size() + " ad sources, cached " + cached);
					otherActive = false;
					return;
				}
			}
			try {
				for (int x=0;x<otherSources.size();x++) {
					MWAdNetAdapter a = otherSources.get(x);
					if (a != null && !a.enabled) {
						log(a.sourceName + " removed from bidder D");
						// x-- keeps the index on the element that shifts into the removed slot.
						otherSources.remove(x--);
					}
				}
			}
			catch (Throwable t) {}
			elapsed  = System.currentTimeMillis() - startTime;
			otherActive = false;
			log("requestOtherAdapters time=" + elapsed);
			log("requests on " + requests + " of " + otherSources.size() + " ad sources, cached " + cached);
		}
		else otherActive = false;
	}
	
	/**
	 * Counts every source whether enabled or ready.
	 */
	public double getHighestBidPrice() {
		double highestPrice = 0;
		if (otherSources != null) {
			for (MWAdNetAdapter s : otherSources) {
				double p = s.getAdPrice();
				if (p > highestPrice) highestPrice = p;
			}
		}
		return highestPrice;
	}	
	
	@Override
	protected void requestError(MWAdNetAdapter adapter) {
		try {
			log("requestError source=" + adapter.sourceName);
			requestInProgress = false;
			// Only clears the winner; a new winner is chosen at the next success or display.
			if (currentAdapter == adapter) currentAdapter = null;
		}
		catch (Throwable t) {}
	}
	
	@Override
	void requestSuccess(MWAdNetAdapter adapter) {
		try {
			double bidPrice = adapter.getAdPrice();
			log("requestSuccess source=" + adapter.sourceName + " price=" + bidPrice);		
			// A winner is first sought among ready adapters; if none exists, the succeeding
			// adapter wins, otherwise it must bid strictly higher.
			if (currentAdapter == null) findHighestBidder();
			if (currentAdapter == null) {
				log("Source " + adapter.sourceName + " new high bidder");
				currentAdapter = adapter;
			}
			else {
				if (bidPrice > currentAdapter.getAdPrice()) {
					log("Source " + adapter.sourceName + " new high bidder");
					currentAdapter = adapter;
				}
			}
			requestInProgress = false;
		}
		catch (Throwable t){}
	}	
	
	@Override
	public boolean display() {
		lastSourceDisplayed = null;
		boolean success = false;
		try {
			if (currentAdapter == null) {
				findHighestBidder();
			}
			// Fallback when no ready adapter bids above 0: the last enabled ready adapter in list
			// order is taken, since the loop does not stop early.
			if (currentAdapter == null && otherSources != null) {
				for (MWAdNetAdapter a : otherSources) {
					if (a.enabled && a.isAdReady()) {
						currentAdapter = a;
					}
				}
			}
			if (currentAdapter != null) {
				success = currentAdapter.preDisplay(this);
				if (success) {
					lastAdTime = SystemClock.uptimeMillis();
					lastSourceDisplayed = currentAdapter;
					// Clearing the winner makes the next display rerun the auction.
					if (success || !requestInProgress) currentAdapter = null;
					displays++;
					if (dailyCap > 0) updateDailyDisplays();
				}
			}
		}
		catch (Throwable t){t.printStackTrace();}
		return success;
	}
	
}
