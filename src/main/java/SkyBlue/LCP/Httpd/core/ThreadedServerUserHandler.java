/*
 * Runs a console command loop on its own thread. run reads lines from standard input, splits each
 * into whitespace tokens and matches the first token, ignoring case, against a fixed set of
 * commands. Those commands call into the shared ServerSetting, into the ED_conn or EDLCP given to
 * the constructor, or into ObjectLoadBalancing. Each constructor fills only one of ET_logging and
 * edlcp, so which commands can use which field depends on the constructor chosen. Any exception
 * from a command is printed and the loop goes on with the next line.
 */
package SkyBlue.LCP.Httpd.core;

import SkyBlue.LCP.EDLoggingControl.EDLCP;
import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.EDLoggingControl.ObjectLoadBalancing;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * <p>Title:ThreadedServerUserHandler </p>
 *
 * <p>Description: This class provide support to the HttpServer class.It can read 
 *                 the command from console.</p>
 */
class ThreadedServerUserHandler extends Thread implements KeyListener {
    //member var
    ServerSetting Settings;
    /**
     * Set only by the first constructor and null otherwise; SHOWETBOARDIP checks for that null.
     */
    ED_conn ET_logging;
    /**
     * Set only by the second constructor; RECEIVEOBJINTEST can later replace it with an EDLCP
     * received over the network.
     */
    EDLCP edlcp;
    /**
     *
     * @param setting ServerSetting
     * @param ET_logging ED_conn
     */
    public ThreadedServerUserHandler(ServerSetting setting,ED_conn ET_logging) {
        this.Settings = setting;
        this.ET_logging = ET_logging;
        addKeyListener(this);
    }

    private void addKeyListener(ThreadedServerUserHandler threadedServerUserHandler) {
        
    }
    
    public ThreadedServerUserHandler(ServerSetting setting,EDLCP edlcp) {
        this.Settings = setting;
        this.edlcp = edlcp;
        addKeyListener(this);
    }
    
/**
 * Prints a fixed text with one line per command name and its purpose; called by the HELP command.
 */
public void print_help(){
    String help = "-----------------------------------------------------------\n";
    help += "Kestrel Web Server v.1.0 HELP Message.\n";      
    help += "-----------------------------------------------------------\n";
    help += "\tCURRENTPATH\t\tFor showing the current web root path.\n";
    help += "\tCHPATH\t\t\tFor changing the current web root path.\n";
    help += "\tSHOWETBOARDIP\t\tFor showing the setted Embedded Board IP.\n";
    help += "\tSHOWEDIP\t\tFor showing the information of all embedded devices which have been connected with this server.\n";
    help += "\tSHOWAUTHBROWSER\t\tFor showing browser IP address that try to access the permission directory and has been certifying.\n";
    help += "\tADDEDIP\t\tFor add embedded device connection because automatic connect function is not working well.\n";
    help += "\tSENDOBJOUTTEST\t\tFor Testing object sending function of the load balancing function.\n";
    help += "\tRECEIVEOBJINTEST\t\tFor Testing object receiving function of the load balancing function.\n";
    help += "\tEXIT\t\t\tFor turning off The Server.\n";
    help += "-----------------------------------------------------------\n";
    System.out.println(help);
}
    
    /**
     * Reads commands from the console and executes them.
     */
    public void run() {
        // iii is never changed, so the loop ends only by the break on end of input or by
        // System.exit.
        int iii=0;
        String cmd = "";
        // One buffered reader over System.in is shared by the command loop and the y/n prompt in
        // RECEIVEOBJINTEST, so both take lines from the same stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        // ANSI escape codes: ESC[1;36m switches to bold cyan and ESC[0m resets; the prompt
        // reprinted after each command uses 1;34m, bold blue.
        System.out.print(" "+(char)27+"[1;36m>"+(char)27+"[0m ");
        while ( iii==0 ) {
            cmd="";
            try {

                cmd = br.readLine();
                // readLine returns null at end of input, for example when stdin is closed, which
                // ends the loop and the thread.
                if(cmd == null) break;
                cmd = cmd.trim();
                // Blank or all-space lines skip dispatch but still get a fresh prompt.
                if(!cmd.equals("")){
                    // Tokens are kept in order, so element 0 is the command and the rest are
                    // arguments; "chpath /var/www" gives ["chpath", "/var/www"].
                    StringTokenizer token = new StringTokenizer(cmd);
                    Vector temp = new Vector();
                    while(token.hasMoreTokens()) {
                        temp.addElement(token.nextToken());
                    }

                    // Only the command token is upper-cased for matching, so "exit" and "Exit"
                    // both match while arguments keep their case.
                    if(((String)temp.elementAt(0)).toUpperCase().equals("EXIT")){
                        // Ends the whole JVM with status 0, not just this thread.
                        System.exit(0);
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("CHPATH") ){
                        // Only the second token is used as the path, so a path containing spaces
                        // is cut at the first space and extra tokens are ignored.
                        if(temp.size() > 1){
                            Settings.Set_Root_Path((String)temp.elementAt(1));
                            System.out.println("\nRoot Path was changed to \""+Settings.Get_Root_Path()+"\"");
                        }else{
                            System.out.println("\nCommand Error! You should type follow this--> chpath pathname ");
                        }
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("CURRENTPATH") ){
                        System.out.println("\nCurrent Path is \""+Settings.Get_Root_Path()+"\"");
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("SHOWETBOARDIP") ){
                        // ET_logging is null when the EDLCP constructor built this thread.
                        if(ET_logging != null)
                            System.out.println("\nSetted Embedded Board IP is \""+ET_logging.Get_board_ip()+"\"");
                        else
                            System.out.println("   No device connnected");
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("SHOWEDIP") ){
                        edlcp.showDat();
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("HELP") ){
                        print_help();
                    }  else if( ((String) temp.elementAt(0)).toUpperCase().equals("SHOWAUTHBROWSER") ){
                        Settings.getBrowserAccessAuthDB().showDat();
                    } else if( ((String) temp.elementAt(0)).toUpperCase().equals("KVSGET") ){
                        // KVSGET, KVSKEYS and KVSSET are refused when Settings reports the feature
                        // disabled; KVSCONNECT does not check this.
                        if(Settings.isKVSEnable()){
                            if(temp.size() > 1){
                                String valStr =  Settings.KVSGet((String)temp.elementAt(1));
                                System.out.println(valStr);
                            }else{
                                   System.out.println("Command Error!");
                            }
                        }else{
                            System.out.println("This function had been closed.");
                        }
                    } else if( ((String) temp.elementAt(0)).toUpperCase().equals("KVSKEYS") ){
                        if(Settings.isKVSEnable()){
                            if(temp.size() > 1){
                                String keyStrs [] =  Settings.KVSKeys((String)temp.elementAt(1));
                                // Printing starts at index 1, so element 0 of the returned array
                                // is never shown and a one-element array prints nothing.
                                for(int fff=1;fff < keyStrs.length;fff++)
                                    System.out.println(keyStrs[fff]);
                            }else{
                                   System.out.println("Command Error!");
                            }
                        }else{
                            System.out.println("This function had been closed.");
                        }
                    } else if( ((String) temp.elementAt(0)).toUpperCase().equals("KVSSET") ){
                        if(Settings.isKVSEnable()){
                            // Needs a key and a value; the value is the third token only, so a
                            // value with spaces keeps just its first word.
                            if(temp.size() > 2){
                                if(Settings.KVSSet((String)temp.elementAt(1),(String)temp.elementAt(2)))
                                    System.out.println("OK");
                                else
                                    System.out.println("Error");
                            }else{
                                   System.out.println("Command Error!");
                            }
                        }else{
                            System.out.println("This function had been closed.");
                        }
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("KVSCONNECT") ){
                        	if(Settings.KVSConnect())
                                System.out.println(" KVSServer connection is successful.");
                            else
                                System.out.println(" KVSServer connection is failed.");
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("ADDEDIP") ){
                        if(temp.size() > 1){
                            String hostname = (String)temp.elementAt(1);
                            ED_database edb = edlcp.getDB();
                            // A null lookup means the host is not yet in the database, so it is
                            // inserted and then marked connected; a known host only has its
                            // connection flag set again.
                            if(edb.Get_ET_logging(hostname)== null){	//new ip connected
                                edb.insert(hostname);
                                edb.SetEDConnection(hostname,true," ");
                                edb.Get_ET_logging(hostname);
                            }else{
                                edb.SetEDConnection(hostname,true," ");
                            }
                        }else{
                            System.out.println("Command Error!");
                        }

//ObjectLoadBalancing test--------------------------------------------------------
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("SENDOBJOUTTEST") ){
                        if(temp.size() > 1){
                            // Each send builds a new ObjectLoadBalancing from Settings, registers
                            // the current edlcp with it and sends that to the host named in the
                            // first argument.
                            ObjectLoadBalancing obl = new ObjectLoadBalancing(Settings);
                            obl.ObjectRegistration(edlcp);
                            obl.sendObject((String)temp.elementAt(1));
                            System.out.println("Sent the EDLCP to ["+(String)temp.elementAt(1)+"]");
                        }else{
                            System.out.println("\nCommand Error! You should type follow this--> sendobjouttest hostname ");
                        }
                    }else if( ((String) temp.elementAt(0)).toUpperCase().equals("RECEIVEOBJINTEST") ){
                        ObjectLoadBalancing obl = new ObjectLoadBalancing(Settings);System.out.println("Listenning . . .");
                        // The console reads no further commands until receiveObject returns.
                        Object o= obl.receiveObject();
                        
                        // Comparing class names accepts only an object whose runtime class is
                        // exactly EDLCP; a subclass falls through to the else branch.
                        if(o.getClass().getName().equals(EDLCP.class.getName())){
                            EDLCP tmpEDLCP = (EDLCP)o;
                            tmpEDLCP.showDat();
                            String uin = "";
                            System.out.print("Do you want to use the new received EDLCP in the server [y/n]? ");
                            // The answer is read from the same reader as commands; if input ends
                            // here, readLine returns null, trim throws and the catch below prints
                            // it.
                            uin = br.readLine().trim();
                            if(uin.equalsIgnoreCase("y")){
                                // Later SHOWEDIP, ADDEDIP and SENDOBJOUTTEST commands on this
                                // thread use the received object.
                                edlcp = tmpEDLCP;
                            }
                        }else{
                            System.out.println("Received object \""+o.getClass().getName()+"\" is not available on the environment.");
                        }
                    }else{
                        System.out.println("\n["+(String)temp.elementAt(0)+"]<--Unknown command!!!");
                    }
                }
                // Reprinted after each processed line, but skipped when an exception jumps to the
                // catch.
                System.out.print(" "+(char)27+"[1;34m>"+(char)27+"[0m ");
            } catch (Exception ex) {
                // Catching every exception keeps the console alive after any failing command,
                // including a NullPointerException from a field the chosen constructor left unset.
                System.out.println("UserCommandHandler: " + ex);
            }
        }
    }//end run
    
    /**
     * The three key callbacks all print the same "Key Pressed" text with the event's character.
     */
    public void keyPressed(KeyEvent keyEvent) {
        System.out.println("Key Pressed: "+keyEvent.getKeyChar()+"\n");
    }
    
    public void keyReleased(KeyEvent keyEvent) {
        System.out.println("Key Pressed: "+keyEvent.getKeyChar()+"\n");
    }
    
    public void keyTyped(KeyEvent keyEvent) {
        System.out.println("Key Pressed: "+keyEvent.getKeyChar()+"\n");
    }
}
