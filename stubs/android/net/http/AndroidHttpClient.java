// Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has: it hands every
// request on to an Apache HttpClient 4.5 client set up as the Android one was (pooled
// connections, the given user agent, 60 s timeouts, no redirect following).
// Plain http only: HttpClient 4.5's TLS socket factory needs org.apache.http.conn.ssl classes
// that the older copies in android-all hide, and the app's portal is http.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient extends CloseableHttpClient {
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private final CloseableHttpClient delegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
				.setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
				.setRedirectsEnabled(false)
				.build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.build());
		return new AndroidHttpClient(HttpClientBuilder.create()
				.setConnectionManager(connectionManager)
				.setUserAgent(userAgent)
				.setDefaultRequestConfig(config)
				.disableRedirectHandling()
				.build());
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(target, request, context);
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}

	@Override
	@SuppressWarnings("deprecation")
	public HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	@SuppressWarnings("deprecation")
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}
}
