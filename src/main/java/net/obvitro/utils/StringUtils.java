/*
 * Turns localized game text into styled, clickable Android text. The LanguageString overload walks
 * a sequence of breaks, list markers, text runs, references and icons. Text runs go through the
 * String overload, which scans inline $-delimited markup and hands each marked piece to
 * appendIcon, appendLink, appendLinkExternal or appendString. Every append helper adds its text to
 * the end of the shared builder and then sets spans over exactly the characters it just added, so
 * the order of calls is the order of the output.
 */
package net.obvitro.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.obvitro.android.games.sot.backend.R;
import net.obvitro.utils.string.Icon;
import net.obvitro.utils.string.LanguageString;
import net.obvitro.utils.string.Reference;
import net.obvitro.utils.string.Valuable;

public class StringUtils {
	
	/**
	 * Builds one styled text from the values in order. lastBreak tracks whether output is at a
	 * line start, lastList whether a list marker came since the last break, and inList whether a
	 * list is open. A marker that opens a list after other content first forces a newline. The
	 * first text, reference or icon at a line start gets a "- " prefix only after a marker;
	 * without one, it closes the list.
	 */
	public static SpannableStringBuilder process(final Activity context, LanguageString l) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		boolean inList = false;
		// Starts true so content at the very beginning counts as a line start, and a list opened
		// there adds no leading newline.
		boolean lastBreak = true;
		boolean lastList = false;
		for (Valuable v : l.getValues()) {
			if (v.isBreak()) {
				builder.append("\n");
				lastBreak = true;
				lastList = false;
			} else if (v.isListItem()) {
				if (!inList) {
					if (!lastBreak) {
						builder.append("\n");
					}
					inList = true;
				}
				lastList = true;
			} else if (v.isText()) {
				if (lastBreak) {
					if (lastList) {
						builder.append("- ");
					} else {
						inList = false;
					}
				}
				builder.append(process(context, v.asText().getValue()));
				// Text leaves lastList set, unlike references and icons, so only a later break
				// ends the list line.
				lastBreak = false;
			} else if (v.isReference()) {
				Reference r = v.asReference();
				if (lastBreak) {
					if (lastList) {
						builder.append("- ");
					} else {
						inList = false;
					}
				}
				appendLink(context, builder, r.getTitle(), r.getTarget().getId());
				lastBreak = false;
				lastList = false;
			} else if (v.isIcon()) {
				Icon i = v.asIcon();
				if (lastBreak) {
					if (lastList) {
						builder.append("- ");
					} else {
						inList = false;
					}
				}
				// Inline icons use the _small variant of the named drawable.
				appendIcon(context, builder, i.getSource() + "_small");
				lastBreak = false;
				lastList = false;
			}
		}
		
		return builder;
	}

	// Parses "$<format><text>$" markup; "$$" yields a literal "$"
	public static SpannableStringBuilder process(final Activity context, String s) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// Each pass copies the plain text before the next $, drops that $ and finds the closing
		// one. The character after the opener picks the handler, and the rest up to the closer is
		// its argument. For "Deal $r5$ damage", "Deal " is appended, then a red "5" via
		// appendString, and the final append adds " damage".
		int pos = s.indexOf("$");
		while (pos > -1) {
			builder.append(s.substring(0, pos));
			s = s.substring(pos+1);
			pos = s.indexOf("$");
			if (pos == 0) {
				builder.append("$");
				s = s.substring(1);
				pos = s.indexOf("$");
			} else if (s.length() > 0) {
				String ind = s.substring(0, 1);
				String ref = s.substring(1, pos);
				if (ind.equals("I")) {
					appendIcon(context, builder, ref);
				} else if (ind.equals("^")) {
					// The pipe is escaped because split takes a regex. "12|Sword" links the word
					// Sword to id 12. A bare "12" shows the entity's own name in the device
					// language, read from the loaded game or, when there is none, from the
					// universe.
					String[] refs = ref.split("\\|");
					if (refs.length == 2) {
						appendLink(context, builder, refs[1], Integer.parseInt(refs[0]));
					} else if (refs.length == 1) {
						int id = Integer.parseInt(refs[0]);
						if (Common.game == null) {
							appendLink(context, builder, Common.universe.getIdentifiable(id).getName(Locale.getDefault().getLanguage()), id);
						} else {
							appendLink(context, builder, Common.game.getIdentifiable(id).getName(Locale.getDefault().getLanguage()), id);
						}
					}
				} else if (ind.equals("@")) {
					// Same form as internal links, but the first part is a URI; without a title
					// the URI itself is shown.
					String[] refs = ref.split("\\|");
					if (refs.length == 2) {
						appendLinkExternal(context, builder, refs[1], refs[0]);
					} else if (refs.length == 1) {
						appendLinkExternal(context, builder, refs[0], refs[0]);
					}
				} else {
					// Any other indicator is taken as a format code; a code appendString does not
					// know adds nothing, so that run's text is dropped.
					appendString(context, builder, ref, ind);
				}
				s = s.substring(pos+1);
				pos = s.indexOf("$");
			}
		}
		// Whatever follows the last markup, or the whole string when it has no $, is appended
		// unstyled.
		builder.append(s);
		return builder;
	}
	
	/**
	 * Appends title as a blue clickable run; a tap starts the pedia activity with the id as a
	 * string extra named "result". The spans run from builder.length() - title.length() to the
	 * end, which is exactly the title just appended, so nothing may be added between the append
	 * and the setSpan calls.
	 */
	public static void appendLink(final Activity context, SpannableStringBuilder builder, String title, final Integer id) {
		ClickableSpan clickable = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent i = new Intent(context, Common.pediaActivityClass);
				i.putExtra("result", Integer.toString(id));
				context.startActivity(i);
			}
			
		};
		builder.append(title);
		builder.setSpan(clickable, builder.length() - title.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(Color.BLUE), builder.length() - title.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Like appendLink, but a tap sends an ACTION_VIEW intent for the parsed URI, so the system
	 * picks the app that opens it.
	 */
	public static void appendLinkExternal(final Activity context, SpannableStringBuilder builder, String title, final String uri) {
		ClickableSpan clickable = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				context.startActivity(i);
			}
			
		};
		builder.append(title);
		builder.setSpan(clickable, builder.length() - title.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(Color.BLUE), builder.length() - title.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
	}
	
	public static void appendIcon(final Activity context, SpannableStringBuilder builder, String icon) {
		try {
			// A one-character placeholder gives the ImageSpan a character to cover. If the
			// drawable is missing, the plain "I" stays in the text.
			builder.append("I");
			// getIdentifier returns 0 for an unknown name, and getDrawable then throws
			// Resources.NotFoundException, which the catch below logs.
			Drawable dr = context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/" + icon, "drawable", context.getPackageName()));
			// ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
			// size.
			dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
			builder.setSpan(new ImageSpan(dr, ImageSpan.ALIGN_BASELINE), builder.length() - 1, builder.length(), 0);
		} catch (Resources.NotFoundException e) {
			System.err.println("Missing resource: " + icon);
		}
	}
	
	/**
	 * Picks the style from a one-character code. r, g, b, e and a give red, green, blue, gray and
	 * black, with red and green taken from app color resources. The uppercase letters give the
	 * same colors in bold, + gives bold alone and * italic alone. Any other code appends nothing.
	 */
	public static void appendString(final Activity context, SpannableStringBuilder builder, String text, String format) {
		if (format.equals("r")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("g")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green)), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("b")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(Color.BLUE), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("e")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(Color.GRAY), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("a")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(Color.BLACK), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("R")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("G")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green)), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("B")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(Color.BLUE), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("E")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(Color.GRAY), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("A")) {
			builder.append(text);
			builder.setSpan(new ForegroundColorSpan(Color.BLACK), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("+")) {
			builder.append(text);
			builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (format.equals("*")) {
			builder.append(text);
			builder.setSpan(new StyleSpan(Typeface.ITALIC), builder.length() - text.length(), builder.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Null counts as zero and only exactly 1 takes the singular, so 0 gives "0 " plus plural and 2
	 * gives "2 " plus plural.
	 */
	public static String valueString(Integer value, String singular, String plural) {
		if (value == null) {
			return "0 " + plural;
		} else if (value == 1) {
			return Integer.toString(value) + " " + singular;
		} else {
			return Integer.toString(value) + " " + plural;
		}
	}

	/**
	 * Long twin of the Integer overload, with the same null and singular rules.
	 */
	public static String valueString(Long value, String singular, String plural) {
		if (value == null) {
			return "0 " + plural;
		} else if (value == 1) {
			return Long.toString(value) + " " + singular;
		} else {
			return Long.toString(value) + " " + plural;
		}
	}

	/**
	 * Formats epoch milliseconds as year-month-day with 24-hour time in the device's default time
	 * zone, using a new formatter on each call.
	 */
	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}
	
}
