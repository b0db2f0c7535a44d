package SkyBlue.LCP.EDLoggingControl;

import SkyBlue.LCP.Httpd.core.ServerSetting;

import java.io.Serializable;

// Holds the embedded device database of the server (sent whole by the load balancing)
public class EDLCP implements Serializable
{
	private ED_database ED_DB;

	/**
	 * The database is built from the server settings once; getDB always hands back that same
	 * instance.
	 */
	public EDLCP(ServerSetting serverSetting)
	{
		ED_DB = new ED_database(serverSetting);
	}

	public ED_database getDB()
	{
		return ED_DB;
	}

	public void showDat()
	{
		ED_DB.showDat();
	}
}
