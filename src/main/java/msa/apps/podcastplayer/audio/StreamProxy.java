/*
 * The expected order of calls is init, then getPort to build request paths of the form / followed
 * by the real url, then start; stop ends the accept loop by closing the server socket. run accepts
 * connections on its own thread and hands each one to a new thread running processRequest, which
 * reads the request line, drops the headers, opens the target url and copies its bytes back behind
 * a minimal HTTP/1.0 header. isRunning is read by all of these threads, hence volatile, and
 * clearing it also halts copies in progress.
 */
package msa.apps.podcastplayer.audio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on 127.0.0.1. For a request of /&lt;url&gt; it fetches &lt;url&gt; and
 * streams its body to the player as a plain HTTP response, so a stream whose server answers in a
 * form the player can't read still plays. A failed fetch is reported to the listener.
 */
public class StreamProxy implements Runnable {
	private static final String TAG = StreamProxy.class.getName();
	private ServerSocket socket;
	private Thread thread;
	private volatile boolean isRunning = false;
	private OnDownloadUpdate downloadUpdateListener;

	public interface OnDownloadUpdate {
		void OnDownloadError();
	}

	public void setOnDownloadUpdateListener(OnDownloadUpdate listener) {
		downloadUpdateListener = listener;
	}

	/** Binds the server to a free port on 127.0.0.1. */
	public void init() {
		try {
			// Port 0 lets the system pick a free port, 8 is the backlog of waiting connections,
			// and binding to the loopback address keeps the server off other interfaces. On
			// failure socket stays null and getPort then returns 0.
			socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.e(TAG, "Error initializing server", e);
		}
	}

	public int getPort() {
		return socket == null ? 0 : socket.getLocalPort();
	}

	/**
	 * Must follow a successful init, since run accepts on socket.
	 */
	public void start() {
		isRunning = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		// The flag is cleared before closing, so when close makes the blocked accept throw, run
		// sees the flag false and leaves; open requests stop copying before their next read.
		isRunning = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				// Blocks until the player connects; each client gets its own thread, so a long
				// stream does not hold up the next request.
				final Socket client = socket.accept();
				new Thread() {
					@Override
					public void run() {
						processRequest(client);
					}
				}.start();
			} catch (IOException e) {
				// The server socket was closed by stop().
				break;
			}
		}
	}

	private void processRequest(Socket client) {
		InputStream data = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(),
					StandardCharsets.ISO_8859_1));
			// The request line looks like GET /X HTTP/1.1; its second space-separated token is the
			// path, and dropping the leading slash gives X, the url to fetch.
			String requestLine = reader.readLine();
			// Skip the request headers.
			String header;
			// Headers are read up to the empty line or end of stream, so the response is only
			// written after the whole request was consumed.
			do {
				header = reader.readLine();
			} while (header != null && header.length() > 0);
			String path = requestLine.split(" ")[1];

			HttpURLConnection connection;
			try {
				connection = (HttpURLConnection) new URL(path.substring(1)).openConnection();
				// getInputStream opens the connection and checks the status, so an error status
				// also throws here; the listener is told, and the finally closes the client
				// without any response.
				data = connection.getInputStream();
			} catch (Exception e) {
				Log.e(TAG, "Unable to fetch " + path, e);
				if (downloadUpdateListener != null) {
					downloadUpdateListener.OnDownloadError();
				}
				// The return still runs the outer finally, which closes the client socket.
				return;
			}

			OutputStream out = client.getOutputStream();
			StringBuilder response = new StringBuilder("HTTP/1.0 200 OK\r\n");
			if (connection.getContentType() != null) {
				response.append("Content-Type: ").append(connection.getContentType()).append("\r\n");
			}
			// getContentLength is -1 when the upstream length is unknown; then no length is sent
			// and the player reads until the socket closes, as HTTP/1.0 allows.
			if (connection.getContentLength() >= 0) {
				response.append("Content-Length: ").append(connection.getContentLength()).append("\r\n");
			}
			response.append("\r\n");
			out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));

			byte[] buf = new byte[16384];
			int numread;
			// isRunning is tested before each read, so stop ends a copy after at most the chunk
			// being written, 16384 bytes.
			while (isRunning && (numread = data.read(buf)) != -1) {
				out.write(buf, 0, numread);
			}
			out.flush();
		} catch (IOException e) {
			// The player closed the connection.
			Log.d(TAG, "Stream ended: " + e.getMessage());
		} finally {
			try {
				if (data != null) {
					data.close();
				}
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
