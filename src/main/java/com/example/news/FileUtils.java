/*
 * Static helpers for an article folder's three files: one deletes them, the other finds the newest
 * modification time among them.
 */
package com.example.news;

import java.io.File;
import java.util.ArrayList;

public class FileUtils
{
    /**
     * path must end with a separator, because the file names are appended to it directly; the
     * folder itself is kept, and files that are absent are skipped.
     */
    public static void deleteArticleFile( String path )
    {
        File fileTitle = new File( path + News.FILE_TITLE );
        File fileContent = new File( path + News.FILE_CONTENT );
        File filePicture = new File( path + News.FILE_PICTURE );
        if( fileTitle.exists( ) )
        {
            fileTitle.delete( );
        }
        if( fileContent.exists( ) )
        {
            fileContent.delete( );
        }
        if( filePicture.exists( ) )
        {
            filePicture.delete( );
        }

        MyLog.v( "deleteArticleFile" );
    }

    public static long getLocalTimeStamp( File file )
    {
        // Takes the folder itself and appends the separator here.
        final String path = file.getPath( ) + "/";

        // Stays -1 when none of the three files exist; otherwise it ends as the newest stamp, e.g.
        // 1200 and 1800 give 1800.
        long nCurFileMS = -1;
        ArrayList< File > clCheckFileList = new ArrayList<>( );
        clCheckFileList.add( new File( path + News.FILE_TITLE ) );
        clCheckFileList.add( new File( path + News.FILE_CONTENT ) );
        clCheckFileList.add( new File( path + News.FILE_PICTURE ) );
        for( File checkFile : clCheckFileList )
        {
            if( !checkFile.exists( ) )
            {
                continue;
            }

            long nDataMS = checkFile.lastModified( );
            if( nDataMS > nCurFileMS )
            {
                nCurFileMS = nDataMS;
            }
        }

        return nCurFileMS;
    }
}
