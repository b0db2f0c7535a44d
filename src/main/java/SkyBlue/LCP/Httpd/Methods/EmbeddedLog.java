/*
 * Holds one instruction string plus a list of options with unique names. It counts as enabled once
 * an instruction is given, either by the one-argument constructor or by setInstruction; the
 * no-argument constructor leaves it disabled. Options are matched by exact name in a linear scan.
 */
package SkyBlue.LCP.Httpd.Methods;

import java.util.Vector;

public class EmbeddedLog
{

    private String instruction = "";
    private Vector<EmbeddedLog_opt> opt;

    private boolean IsEnable = false;

    public EmbeddedLog( String instruction ){
        opt = new Vector<EmbeddedLog_opt>();
        this.instruction = instruction;
        IsEnable = true;
    }
    public EmbeddedLog(){
        opt = new Vector<EmbeddedLog_opt>();
        IsEnable = false;
    }

    public boolean IsEnable(){
        return this.IsEnable;
    }

    public void setInstruction( String instruction ){
        if( opt == null ) opt = new Vector<EmbeddedLog_opt>();
        this.instruction = instruction;
        IsEnable = true;
    }
    public String getInstruction(){
        return this.instruction;
    }

    public boolean setOpt( String opt, String val ){
        // A name that is already present is rejected with false, and its stored value is left
        // unchanged.
        if( !IsOptExistWith( opt ) ){
            this.opt.addElement( new EmbeddedLog_opt( opt, val ) );
            return true;
        }
        return false;   //opt have already opt.
    }


    public boolean delOpt( String opt ){
        int i = getIndexOptExist( opt );
        if( i >= 0 ){
            this.opt.removeElementAt( i );
            return true;
        }
        return false;   //opt doesn't exist.
    }

    public boolean IsOptExistWith( String opt ){
        for( int i=0; i<this.opt.size(); i++ ){
            if( this.opt.elementAt( i ).getName().equals( opt ) ){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first position holding that name, or -1; delOpt treats a negative result as
     * absent.
     */
    public int getIndexOptExist( String opt ){
        for( int i=0; i<this.opt.size(); i++ ){
            if( this.opt.elementAt( i ).getName().equals( opt ) ){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the stored Vector itself, so changes made by callers alter this object's options.
     */
    public Vector<EmbeddedLog_opt> getOptVector(){
        return opt;
    }
}
