/*
 * Checked exception for XML processing failures (parser set-up and malformed input); it wraps the
 * cause. It is not an IOException, so callers that read files handle both.
 */
package net.obvitro.utils.xml;

public class XMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLException(Throwable cause) {
		super(cause);
	}
}
