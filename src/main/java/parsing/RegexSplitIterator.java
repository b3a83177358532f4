package parsing;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Iterates over the matches of a regex in the input. For each match, the text
 * between the previous match and this one is returned first (only when
 * keepGaps is set), followed by the matched text itself. After the last
 * match, any remaining text is returned when keepGaps is set.
 */
public class RegexSplitIterator implements Iterator {
	private final CharSequence input;
	private Matcher matcher;

	private String segment;
	private String delimiter;

	private int position = 0;
	private final boolean keepGaps;

	public RegexSplitIterator(final CharSequence input,
			final Pattern splitPattern, final boolean keepGaps) {
		this.input = input;
		this.keepGaps = keepGaps;
		matcher = splitPattern.matcher(input);
	}

	@Override
	public String next() {
		if (segment != null) {
			final String s = segment;
			segment = null;
			return s;
		}

		if (delimiter != null) {
			final String s = delimiter;
			delimiter = null;
			return s;
		}

		return null;
	}

	@Override
	public boolean hasNext() {

		if (matcher == null)
			return false;

		if (segment != null || delimiter != null)
			return true;

		// find the next 'delimiter'
		if (matcher.find()) {
			// extract the gap *before* that delimiter
			if (keepGaps) {
				segment = input.subSequence(position, matcher.start()).toString();
			}
			// extract the delimiter
			delimiter = matcher.group();
			position = matcher.end();
		}

		else {
			if (keepGaps && position < input.length()) {
				segment = input.subSequence(position, input.length()).toString();
				position = input.length();
				matcher = null; // stop the matcher
			}
		}

		return segment != null || delimiter != null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
