package net.obvitro.utils.maths;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.obvitro.utils.string.LanguageString;

/**
 * A class to handle miscellaneous operations related to numbers
 */
public class Numbers {
	/**
	 * Store localised information
	 */
	private static Map<String, DecimalFormatSymbols> symbols = new HashMap<String, DecimalFormatSymbols>();

	/**
	 * Get a string version of a double value
	 * @param value the value
	 * @param langs the languages
	 * @return a string
	 */
	public static LanguageString formatDouble(double value, String[] langs) {
		LanguageString result = new LanguageString(langs);

		for (String lang : langs) {
			result.addText(lang, formatDouble(value, lang));
		}

		return result;
	}

	/**
	 * Get a string version of a double value
	 * @param value the value
	 * @param lang the language
	 * @return a string
	 */
	public static String formatDouble(double value, String lang) {
		DecimalFormatSymbols symbol = getSymbols(lang);
		DecimalFormat f;

		if(symbol == null){
			f = new DecimalFormat("###,###,##0.00");
		}
		else {
			f = new DecimalFormat("###,###,##0.00", symbol);
		}

		return f.format(value);
	}

	/**
	 * Get a string version of a double value with no decimal places
	 * @param value the value
	 * @param langs the languages
	 * @return a string
	 */
	public static LanguageString formatDoubleNDP(double value, String[] langs) {
		LanguageString result = new LanguageString(langs);

		for (String lang : langs) {
			result.addText(lang, formatDoubleNDP(value, lang));
		}

		return result;
	}

	/**
	 * Get a string version of a double value with no decimal places
	 * @param value the value
	 * @param lang the language
	 * @return a string
	 */
	public static String formatDoubleNDP(double value, String lang) {
		DecimalFormatSymbols symbol = getSymbols(lang);
		DecimalFormat f;

		if(symbol == null){
			f = new DecimalFormat("###,###,##0");
		}
		else {
			f = new DecimalFormat("###,###,##0", symbol);
		}

		return f.format(value);
	}

	/**
	 * Get the symbols of a given language
	 * @param lang the language
	 * @return the symbols
	 */
	private static DecimalFormatSymbols getSymbols(String lang) {
		DecimalFormatSymbols result = symbols.get(lang);

		if(result == null) {
			Locale[] locales = NumberFormat.getAvailableLocales();
			Locale locale = null;

			for (Locale l : locales) {
				if(lang.equals(l.getLanguage() + "-" + l.getCountry().toLowerCase())){
					locale = l;
					break;
				}
			}

			if(locale == null) {
				for (Locale l : locales) {
					if(lang.equals(l.getLanguage())){
						locale = l;
						break;
					}
				}
			}

			if(locale != null) {
				result = new DecimalFormatSymbols(locale);

				symbols.put(lang, result);
			}

			return result;
		}
		else {
			return result;
		}
	}

	/**
	 * Format a percent value
	 * @param value the value
	 * @return a string
	 */
	public static String formatPercent(double value) {
		int p = (int) (Math.round(100.0 * value));
		return Integer.toString(p) + " %";
	}


	private enum Numeral {
		I(1), IV(4), V(5), IX(9), X(10), XL(40), L(50), XC(90), C(100), CD(400), D(500), CM(900), M(1000);

		int value;

		private Numeral(int value) {
			this.value = value;
		}
	}

	/**
	 * Converts an Arabic number to its Roman numeral equivalent.
	 *
	 * @param number An Arabic number; zero or less gives an empty string.
	 * @return The Roman numeral equivalent.
	 */
	public static String formatRoman(int number) {
		String s;

		if (number <= 0) {
			s = "";
		}
		else {
			StringBuilder buf = new StringBuilder();
			Numeral[] values = Numeral.values();

			for (int i = values.length - 1; i >= 0; i--) {
				while (number >= values[i].value) {
					buf.append(values[i]);
					number -= values[i].value;
				}
			}

			s = buf.toString();
		}

		return s;
	}

}
