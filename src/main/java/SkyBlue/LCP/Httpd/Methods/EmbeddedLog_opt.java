/*
 * Holds one option's name and value exactly as given, with no parsing or checks.
 */
package SkyBlue.LCP.Httpd.Methods;

// one option (name=value) of an ETLog instruction
public class EmbeddedLog_opt
{
    private String name;
    private String value;

    public EmbeddedLog_opt( String name, String value ){
        this.name = name;
        this.value = value;
    }

    public String getName(){
        return name;
    }

    public String getValue(){
        return value;
    }
}
