// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk.Events;

public class ChartboostShowEvent {
}
