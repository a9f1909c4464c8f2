/*
 * Turns a URL string into a SocketClient, and each call builds a new Manager from the given
 * options.
 */
package jp.co.talrovo.kineticlib.socketio;

import java.net.URI;
import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Manager;

/**
 * Socket.IO クライアントの生成。
 */
public class SocketIO {
	/**
	 * 接続オプション（socket.io の IO.Options）。
	 */
	public static class Options extends IO.Options {
	}

	/**
	 * url のサーバーに接続する SocketClient を生成します。名前空間は url のパスです。
	 */
	public static SocketClient socket(String url, Options options) throws URISyntaxException {
		URI uri = new URI(url);
		String path = uri.getPath();
		return new SocketClient(new Manager(uri, options), (path == null || path.isEmpty()) ? "/" : path, options);
	}
}
