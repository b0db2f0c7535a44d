/*
 * Filters directory listings, accepting only entries that are not directories and whose names end
 * with the keyword passed to the constructor, such as ".json".
 */
package SkyBlue.LCP.Httpd.Methods;

import java.io.File;
import java.io.FilenameFilter;

class FileFilter implements FilenameFilter {

    private String FILTER_KEYWORD = ".json";

    public FileFilter( String keyword )
    {
        FILTER_KEYWORD = keyword;
    }

    //-----------------------------------------------------------------
    // Override accept method
    //-----------------------------------------------------------------
    @Override
    public boolean accept( File dir, String name ) {
        // Directories are rejected even when their names end with the keyword.
        if( new File( dir, name ).isDirectory() ) return false;
        return name.endsWith( FILTER_KEYWORD );
    }
}
