/*
 * Wraps the native decompressBinlog3 routine: the constructor keeps the file names, format and
 * output path, and decompress passes them on, returning the native int unchanged.
 */
package SkyBlue.LCP.EDLoggingControl.LogDecompressor;

public class decompressJNI {
	private String ifile ;
	private String ofile ;
	private String ffile ;
	private String path_file ;
	private boolean isDeleteTmpFile;

	static {
		  // Runs once when the class is initialized; if the library cannot be found on
		  // java.library.path, the class fails to load.
		  System.loadLibrary("decompressBinlog3");
	}	
	
	
	public decompressJNI (String in_file, String out_file, String type_format, String out_path, boolean deleteTmpFile ){
		ifile  = in_file;
		ofile = out_file; 
		ffile = type_format;
		path_file = out_path;
		isDeleteTmpFile = deleteTmpFile;
	}
	
	public int decompress(){
		// The delete flag is inverted into the native no_remove_file argument: true sends 0, false
		// sends 1.
		return decompressBinlog3(ifile,ofile,ffile,path_file,(isDeleteTmpFile==true)?0:1);
	}
	
	
	public native int decompressBinlog3(String in_file,String out_file,String type_format,String out_path,int no_remove_file);
}
