/*
 * Turns emoticon texts inside a string into inline images. The constructor takes the emoticon list
 * from the MgpInputActivity it is given, maps each text to its index and compiles one alternation
 * pattern of them all. replace then marks each match with an image span holding that index's
 * bitmap, keeping the text itself.
 */
package com.jallevex.mgp;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MgpEmoticonParser {

	public MgpEmoticonParser(Context context) {
		// The context must be an MgpInputActivity, or this cast throws.
		m_context = (MgpInputActivity) context;
		m_map = buildMap();
		m_pattern = buildPattern();
	}
	
	private HashMap<String, Integer> buildMap() {
		HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(m_context.m_emoTexts.size());
		for (int i = 0; i < m_context.m_emoTexts.size(); i++) {
			// A text listed twice maps to its last index.
			smileyToRes.put(m_context.m_emoTexts.get(i), i);
		}
		return smileyToRes;
	}
	
	private Pattern buildPattern() {
		final StringBuilder patternString = new StringBuilder(m_context.m_emoTexts.size() * 3);
	    patternString.append('(');
	    // Alternatives are tried in list order, so if ":)" comes before ":))", the input ":))"
	    // matches only ":)".
	    for (final String s : m_context.m_emoTexts) {
	    	patternString.append(Pattern.quote(s));
	    	patternString.append('|');
	    }
	    // Swaps the trailing '|' for ')', which needs at least one emoticon text.
	    patternString.replace(patternString.length() - 1, patternString.length(), ")");
	    return Pattern.compile(patternString.toString());
	}
	
	public CharSequence replace(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
	    final Matcher matcher = m_pattern.matcher(text);
	    while (matcher.find())
	    {
	      final int idx = m_map.get(matcher.group());
	      Bitmap b = m_context.getEmoticon(idx, true);
	      builder.setSpan(new ImageSpan(m_context, b, ImageSpan.ALIGN_BOTTOM),
	          matcher.start(),
	          matcher.end(),
	          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    return builder;
	}
	
    private MgpInputActivity m_context;
    private HashMap<String, Integer> m_map;
    private Pattern m_pattern;
}
