/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.model;

public class SearchList {
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** With one local user, the country and buddies lists hold what the global one holds. */
	private static final SearchList GLOBAL = new SearchList(0);
	private static final SearchList TWENTY_FOUR_HOURS = new SearchList(DAY);
	private static final SearchList USER_COUNTRY = new SearchList(0);
	private static final SearchList BUDDIES = new SearchList(0);

	/** How old a score may be to be listed; 0 for any age. */
	private final long maxAge;

	private SearchList(long maxAge) {
		this.maxAge = maxAge;
	}

	public static SearchList getGlobalScoreSearchList() {
		return GLOBAL;
	}

	public static SearchList getTwentyFourHourScoreSearchList() {
		return TWENTY_FOUR_HOURS;
	}

	public static SearchList getUserCountryLocationScoreSearchList() {
		return USER_COUNTRY;
	}

	public static SearchList getBuddiesScoreSearchList() {
		return BUDDIES;
	}

	public boolean includes(Score score, long now) {
		return maxAge == 0 || now - score.getTime() <= maxAge;
	}
}
