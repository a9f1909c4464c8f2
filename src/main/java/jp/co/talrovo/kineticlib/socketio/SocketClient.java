/*
 * Extends the socket.io client Socket with one catch-all listener, set up in the constructor, that
 * passes each incoming event on to the "any" listeners.
 */
package jp.co.talrovo.kineticlib.socketio;

import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Socket.IO のソケット。受信したすべてのイベントを "any" イベントとしても通知します。
 * 引数の先頭がイベント名、サーバーが ACK を求めるときは末尾が Ack です。
 */
public class SocketClient extends Socket {
	public SocketClient(Manager io, String nsp, Manager.Options options) {
		super(io, nsp, options);
		onAnyIncoming(new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// The list is fetched for each event, so listeners added later also receive
				// events.
				for (Emitter.Listener listener : listeners("any")) {
					listener.call(args);
				}
			}
		});
	}
}
