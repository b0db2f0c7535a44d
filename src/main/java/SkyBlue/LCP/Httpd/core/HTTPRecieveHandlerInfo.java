/*
 * Pairs a request handler with its running thread so the sweeper can test both.
 */
package SkyBlue.LCP.Httpd.core;

class HTTPRecieveHandlerInfo {
	public HttpRecieveRequestHandler hrrh;
	public Thread hrrhThread;
	HTTPRecieveHandlerInfo(Thread hrrhThread_, HttpRecieveRequestHandler hrrh_) {
		hrrhThread = hrrhThread_;
		hrrh = hrrh_;
	}
}
