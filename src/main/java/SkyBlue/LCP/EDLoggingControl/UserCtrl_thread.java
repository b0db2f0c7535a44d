/*
 * Reads console lines on its own thread and exits the whole process when a line reads quit;
 * buffered data streams are opened on the given socket, but the loop reads only standard input.
 */
package SkyBlue.LCP.EDLoggingControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

class UserCtrl_thread extends Thread
{

  Socket socket; 

  public UserCtrl_thread(Socket socket)
  {
    this.socket=socket;	
  }

  
  public void run()
  {
    try { 
      DataOutputStream  socketRequestWriter = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())); 
      DataInputStream  socketRequestReader = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

      BufferedReader br=new BufferedReader(new InputStreamReader(System.in));
      String line;
      while(true)
      {
        // At end of input readLine returns null, so trim throws and the catch prints the
        // exception, ending the thread.
        line=br.readLine();
        // Blank or whitespace-only lines are skipped, while quit must match exactly, with no
        // surrounding spaces.
        if(line.trim().equals("")) continue;
        // System.exit stops the whole JVM, not just this thread.
        if(line.equals("quit")) System.exit(0);
      } 
    }
    catch (Exception e)
    {
      System.out.println(e); 
    }
    
  }
  
  
  
  
  
}
