/*
 * Empty hooks for script messages and function calls, for subclasses to override.
 */
package jp.co.talrovo.kineticlib;

// スクリプト連携用コールバック
public class ScriptCallbacks {
	public void send(String message) {}
	public void invoke(String functionName) {}
	public void invokeWith(String functionName, String jsonString) {}
}
