/*
 * Turns the "text" HTML argument into a list of link rows. onStart sets the activity title from
 * the "title" argument and scans the HTML for anchor tags with a regex. Each match becomes a row
 * holding the link text as the title, a fixed icon and action, and the href as its parameter, and
 * the rows are bound to an ExtrasAdapter. RegexTokenizer walks the matches and yields each as a
 * Bundle with "href" and "text". It can also yield the text between matches as "delimiter" tokens.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//this fragment lists the links found in the text passed in its arguments.
public class LSLinksFragment extends LSExtrasFragment {

	@Override
	public void onStart() {
		super.onStart();

		// These empty defaults apply only when there are no arguments at all. A bundle that lacks
		// a key gives null instead.
		String htmlBody = "";
		String title = "";
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			htmlBody = bundle.getString("text");
			title = bundle.getString("title");
		}
		
		getActivity().setTitle(title);
		
		// Rebuilt on each start, so returning to the fragment does not append the same rows twice.
		data = new Vector<Hashtable<String, String>>();
		
		//search for all the links and extract the href and the text for the link
		String linkRegex = "<a[^>]*?href\\s*=\\s*(('|\")(.*?)('|\"))[^>]*?(?!/)>(.*?)</a>";
		// The two quote groups are independent, and the lazy groups take the shortest href and
		// text. For example, <a href="x.html">Home</a> gives href x.html and text Home. Delimiters
		// are off, so every token is a link Bundle.
		RegexTokenizer tk = new RegexTokenizer(htmlBody, linkRegex, false);
		
		while( tk.hasNext() ) {
			Bundle link = (Bundle)tk.next();
			
			Hashtable<String, String> row = new Hashtable<String, String>();
			row.put("title", link.getString("text"));
			row.put("icon", "links_icon");
			row.put("action", "openLink");
			row.put("param", link.getString("href"));
			data.add(row);
		}
		
		ExtrasAdapter adapter = new ExtrasAdapter(getActivity(), R.layout.extra_row, R.id.extra_row_title, data);
		setListAdapter(adapter);
		
	}
	
	//extracts links out of an html string.
	//depends on capturing the following groups in each match (which the regex here returns):
	// 0 - complete match
	// 1 - quoted href
	// 2 - quote around href
	// 3 - href
	// 4 - quote around href 
	// 5 - title
	class RegexTokenizer implements Iterator {

        private CharSequence originalText;
        /**
         * Holds at most one pending token of each kind: hasNext fills them and next empties them,
         * delimiter first.
         */
        private String currDelim;
        private Bundle currMatch;
        /**
         * Index just past the previous match, where the next delimiter span begins.
         */
        private int matchEdgeIndex;
        private boolean delimiters;
        private Matcher matcher;

        public RegexTokenizer(CharSequence text, String regex,
                        boolean returnDelims) {
                originalText = text;
                delimiters = returnDelims;
                Pattern p = Pattern.compile(regex);
                matcher = p.matcher(text);
        }

        public boolean hasNext() {
                if (matcher != null) {
                        // A token that was found but not yet taken is reported without searching
                        // again, so repeated hasNext calls skip no matches.
                        if (currDelim != null || currMatch != null) {
                                return true;
                        }
                        
                        if (matcher.find()) {
                                if (delimiters) {
                                        currDelim = originalText.subSequence(matchEdgeIndex, matcher.start()).toString();
                                }
                                //parse the link here
                                if (matcher.groupCount() == 5) {
	                                currMatch = new Bundle();
	                                currMatch.putString("href", matcher.group(3));
	                                currMatch.putString("text", matcher.group(5));
                                }
                                matchEdgeIndex = matcher.end();
                        } else if (delimiters && matchEdgeIndex < originalText.length()) {
                                currDelim = originalText.subSequence(matchEdgeIndex, originalText.length()).toString();
                                matchEdgeIndex = originalText.length();
                                matcher = null;
                        }
                        
                        return (currDelim != null || currMatch != null);
                }
                
                return false;
        }

        /**
         * Returns the delimiter before the match it precedes, then the match itself, and null when
         * nothing is pending.
         */
        public Object next() {
                Bundle tok = null;
                
                if (currDelim != null) {
                    tok = new Bundle();
                    tok.putString("delimiter", currDelim);
                    currDelim = null;
                } else if (currMatch != null) {
                        tok = currMatch;
                        currMatch = null;
                }
                return tok;
        }

        /**
         * True when the next call to next would return a link rather than a delimiter.
         */
        public boolean tokenIsNext() {
                return (currDelim == null && currMatch != null) ? true : false;
        }

        /**
         * Remove isn't supported on this type.
         */
        public void remove() {
                throw new UnsupportedOperationException();
        }
	}

}
