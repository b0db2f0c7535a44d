/*
 * Thread type whose port stays at 8292, since the constructor ignores its argument.
 */
package SkyBlue.LCP.EDLoggingControl;

class VideoStreaming extends Thread {
	int port = 8292;
	public VideoStreaming(int port){}
}
