// Stands in for the weibo4j library (Sina Weibo client): the proxy is only recorded, there is no network.
package weibo4j;

public class Configuration {
	static String sProxyHost, sProxyPort;

	public static void setProxy(String host, String port) {
		sProxyHost = host;
		sProxyPort = port;
	}
}
