/*
 * Checked exception whose toString returns only the stored message, without the class name.
 */
package jp.co.talrovo.dialog;

/**
 * ライブラリ例外
 *
 */
@SuppressWarnings("serial")
public class LibException extends Exception {

	private String message = null;
	
	public LibException(String message) {
		
		this.message = message;
	}

	@Override
	public String toString() {
		
		return message;
	}
}
