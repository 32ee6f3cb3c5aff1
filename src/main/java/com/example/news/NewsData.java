/*
 * Holds one article read from the local cache and builds it from a folder of up to three files.
 * loadLocalFile reads title and content as UTF-8 text and decodes the picture into a Bitmap. Any
 * part that is absent or unreadable is left null, which the has checks report, while the article
 * itself is still returned.
 */
package com.example.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class NewsData
{
    //====================
    //  Variable
    //====================
    public String title = null;
    public String content = null;
    public Bitmap picture = null;
    /**
     * Newest last-modified time among the files present, in milliseconds; 0 for an instance that
     * was not loaded from a folder.
     */
    public long dateTimeMS = 0;
    
    //--------------------
    //  Construct
    //--------------------
    public NewsData( )
    {
    
    }
    
    
    //--------------------
    //  Check
    //--------------------
    public boolean hasTitle( )
    {
        return title != null;
    }
    
    
    public boolean hasContent( )
    {
        return content != null;
    }
    
    
    public boolean hasPicture( )
    {
        return picture != null;
    }
    
    
    //--------------------
    //  Function
    //--------------------
    public static NewsData loadLocalFile( String localPath )
    {
        File fileList = new File( localPath );
        // A missing path or a plain file yields no article.
        if( !fileList.exists( ) || !fileList.isDirectory( ) )
        {
            return null;
        }
        File localFileTitle = new File( localPath + News.FILE_TITLE );
        File localFileContent = new File( localPath + News.FILE_CONTENT );
        File localFilePicture = new File( localPath + News.FILE_PICTURE );
        ArrayList< File > clFileList = new ArrayList<>( );
        if( localFileTitle.exists( ) )
        {
            clFileList.add( localFileTitle );
        }
        if( localFileContent.exists( ) )
        {
            clFileList.add( localFileContent );
        }
        if( localFilePicture.exists( ) )
        {
            clFileList.add( localFilePicture );
        }
        // A folder holding none of the three files yields no article, so loadAllArtical drops that
        // index.
        if( clFileList.size( ) == 0 )
        {
            return null;
        }
        
        // Starting at 0 works because only existing files are compared, e.g. stamps 1500, 1200 and
        // 1800 give 1800.
        long nMax = 0;
        for( File checkFile : clFileList )
        {
            if( checkFile.lastModified( ) > nMax )
            {
                nMax = checkFile.lastModified( );
            }
        }
    
        NewsData clData = new NewsData( );
        // A failed conversion leaves just that field null.
        clData.title = convertToText( localFileTitle );
        clData.content = convertToText( localFileContent );
        clData.picture = convertToBitmap( localFilePicture );
        clData.dateTimeMS = nMax;
    
        return clData;
    }
    
    
    private static String convertToText( File localFile )
    {
        if( !localFile.exists( ) )
        {
            return null;
        }
        
        // Reads the whole file into memory in 1024-byte chunks, then decodes all of it as UTF-8,
        // so a multi-byte character split across chunks is still decoded correctly.
        try( FileInputStream clInputStream = new FileInputStream( localFile ) )
        {
            ByteArrayOutputStream result = new ByteArrayOutputStream( );
            byte[] buffer = new byte[ 1024 ];
            int nLength;
            while( ( nLength = clInputStream.read( buffer, 0, buffer.length ) ) != -1 )
            {
                result.write( buffer, 0, nLength );
            }
            clInputStream.close( );
            
            String strValue = new String( result.toByteArray( ), "UTF-8" );
            result.close( );
            
            return strValue;
        }
        catch( Exception e )
        {
            MyLog.printStackTrace( e );
        }
        
        return null;
    }
    
    
    private static Bitmap convertToBitmap( File localFile )
    {
        if( !localFile.exists( ) )
        {
            return null;
        }
        
        try
        {
            FileInputStream fis = new FileInputStream( localFile );
            // decodeStream returns null for data it cannot decode, which hasPicture then reports
            // as false.
            Bitmap clBitmap = BitmapFactory.decodeStream( fis );
            fis.close( );
            return clBitmap;
        }
        catch( Exception e )
        {
            MyLog.printStackTrace( e );
        }
        
        return null;
    }
}
