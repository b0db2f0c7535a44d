/*
 * One name/value pair; configReader fills both fields from a parsed line.
 */
package SkyBlue.LCP.Httpd.core;

import java.io.Serializable;

class configDat implements Serializable {
    public String configName = " ";
    public String configVal = " ";
}
