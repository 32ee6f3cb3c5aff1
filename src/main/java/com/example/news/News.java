/*
 * Syncs up to five articles from an FTP server into a per-language local cache and reports them to
 * a listener. start() runs a background thread that connects, walks each remote article folder
 * through writeToFile and updateFile, and downloads only files whose remote timestamp differs from
 * the local copy's last-modified time. Whatever the sync outcome, the thread then reloads every
 * cached article through NewsData and posts the list to MsgHandler. MsgHandler derives the new
 * flag from m_FileUpdateMaxTimeMS and NewsPreferences before calling the listener, which must be
 * set by then or the result is dropped.
 */
package com.example.news;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class News
{
    //--------------------
    //  Define
    //--------------------
    private class MsgHandler extends Handler
    {
        /**
         * The handler is built with no explicit looper, so it runs on the looper of the thread
         * that constructed this News; the cast is unchecked because msg.obj carries the list
         * posted by start().
         */
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );
            
            ArrayList< NewsData > clArticleList = (ArrayList< NewsData >)msg.obj;
            // -1 means nothing has been downloaded, so m_IsNew keeps its previous value;
            // otherwise, with a stored time of 1000 and a newest download of 1500 the flag becomes
            // true, and the stored default of -1 makes any download new.
            if( m_FileUpdateMaxTimeMS != -1 )
            {
                long nPrefUpdateMS = m_NewsPreferences.getUpdateTimeMS( );
                m_IsNew = m_FileUpdateMaxTimeMS > nPrefUpdateMS;
            }
            
            // Without a listener the result is discarded.
            if( m_NewsListener != null )
            {
                m_NewsListener.onResult( clArticleList, m_IsNew );
            }
        }
    }

    private static final String             HOST_NAME = "news-server.example";
    private static final String             ACCOUNT = "app";
    private static final String             PASSWORD = "YOUR_FTP_PASSWORD";
    /**
     * Remote folders article_1 through article_5 are visited, both ends included.
     */
    private static final int                ARTICLE_COUNT = 5;
    /**
     * Filled with module name, language tag and index, e.g. WorkoutPlus, ja and 3 give
     * /WorkoutPlus/ja/article_3.
     */
    private static final String             PATH = "/%s/%s/article_%d";
    public static final String              CHECK_FOLDER = "article_%d";
    /**
     * These three names are the only files synced, deleted or loaded in each article folder.
     */
    public static final String              FILE_TITLE = "title.txt";
    public static final String              FILE_CONTENT = "content.txt";
    public static final String              FILE_PICTURE = "picture.jpg";
    
    
    //====================
    //  Variable
    //====================
    private FTPClient                       m_FTPClient = new FTPClient( );
    /**
     * Root of the local cache; article folders sit under it as language tag, then article_n.
     */
    private File                            m_CacheFile = null;
    private MsgHandler                      m_MsgHandler = new MsgHandler( );
    private NewsListener                    m_NewsListener = null;
    /**
     * Newest remote timestamp among files downloaded by this object, -1 until the first download;
     * written on the sync thread and read in MsgHandler.
     */
    private long                            m_FileUpdateMaxTimeMS = -1;
    private NewsPreferences                 m_NewsPreferences = null;
    /**
     * Last computed new flag; it is recomputed only when something has been downloaded.
     */
    private boolean                         m_IsNew = false;
    private ModuleType                      m_ModuleType = null;
    
    
    //--------------------
    //  Construct
    //--------------------
    public News( Context context, ModuleType eType )
    {
        m_NewsPreferences = new NewsPreferences( context );
        
        // getExternalFilesDir returns null when external storage is unavailable, so the
        // app-internal files directory is used instead.
        m_CacheFile = context.getExternalFilesDir( "News" );
        if( m_CacheFile == null )
        {
            m_CacheFile = new File( context.getFilesDir( ), "News" );
        }
        
        m_ModuleType = eType;
    }
    
    
    //--------------------
    //  Call Back
    //--------------------
    public void setNewsListener( NewsListener clListener )
    {
        m_NewsListener = clListener;
    }


    //--------------------
    //  Function
    //--------------------
    /**
     * 連線檢查url,更新本地檔案
     */
    public void start( )
    {
        /**
         *  Create file refresh all data to local
         */
        Thread clThread = new Thread( ( ) ->
                                      {
                                          // Network work runs on this separate thread; the result
                                          // reaches callers only through m_MsgHandler.
                                          ArrayList< NewsData > clArticleList = null;
                                          try
                                          {
                                              // The client is a shared field, so a session left
                                              // open by an earlier start() is dropped before
                                              // connect() begins a fresh one.
                                              if( m_FTPClient.isConnected( ) )
                                              {
                                                  m_FTPClient.disconnect( );
                                              }

                                              m_FTPClient.connect( HOST_NAME );
                                              m_FTPClient.login( ACCOUNT, PASSWORD );
                                              // Binary mode keeps the JPEG picture and the UTF-8
                                              // text byte-for-byte intact.
                                              m_FTPClient.setFileType( FTP.BINARY_FILE_TYPE );

                                              for( int i = 1; i <= ARTICLE_COUNT; i++ )
                                              {
                                                  final String strLang = getLanguageTag( );
                                                  // The path is absolute, so each directory change is
                                                  // independent of the previous one; a false result
                                                  // skips writeToFile and leaves that article's local
                                                  // files untouched.
                                                  boolean bSuccess = m_FTPClient.changeWorkingDirectory( getFTPArticleFolderPath( i ) );
                                                  if( bSuccess == true )
                                                  {
                                                      writeToFile( strLang, m_FTPClient, i );
                                                  }

                                                  MyLog.v( getFTPArticleFolderPath( i ) + "  ," + "success=" + bSuccess + " ," + m_FTPClient.listFiles( ).length );
                                              }
                                              MyLog.v( "finish" );
                                          }
                                          catch( Exception e )
                                          {
                                              // An exception here, e.g. from connect or a listing,
                                              // ends the loop early; articles already processed
                                              // keep their new files.
                                              MyLog.printStackTrace( e );
                                          }
                                          finally
                                          {
                                              if( m_FTPClient.isConnected( ) )
                                              {
                                                  try
                                                  {
                                                      m_FTPClient.disconnect( );
                                                  }
                                                  catch( IOException clException )
                                                  {
                                                      clException.printStackTrace( );
                                                  }
                                              }
        
                                              // The cache is loaded after disconnecting and
                                              // whether or not the sync succeeded, so a run
                                              // without network still reports previously
                                              // downloaded articles.
                                              clArticleList = loadAllArtical( );
        
                                              Message clMessage = new Message( );
                                              clMessage.obj = clArticleList;
                                              clMessage.what = 0;
                                              // Posting moves the listener callback onto the
                                              // handler's thread.
                                              m_MsgHandler.sendMessage( clMessage );
        
                                          }
        
                                      } );
        clThread.start( );
    }
    
    
    /**
     * 把url封裝的檔案,下載下來後寫到本地
     */
    private void writeToFile( String languageTag, FTPClient client, int i )
    {
        try
        {
            // Collects, keyed by name, only the known files found in the current remote directory.
            HashMap< String, FTPFile > checkMap = new HashMap<>( );
            String localPath = getLocalArticlePath( languageTag, i );
            FTPFile[] subFiles = client.listFiles( );
            // An empty remote folder clears the local article files, so loadLocalFile returns null
            // for that index on the next load.
            if( subFiles.length == 0 )
            {
                FileUtils.deleteArticleFile( localPath );
            }
            else
            {
                for( FTPFile ftpFile : subFiles )
                {
                    String checkFileName = ftpFile.getName( );
                    // Any other remote entries are ignored.
                    if( checkFileName.equals( FILE_TITLE ) || checkFileName.equals( FILE_CONTENT ) || checkFileName.equals( FILE_PICTURE ) )
                    {
                        checkMap.put( checkFileName, ftpFile );
                    }
                }
                updateFile( client, checkMap, localPath );
            }
        }
        catch( Exception eEx )
        {
            // An error ends work on this article only; start() continues with the next index.
            MyLog.printStackTrace( eEx );
        }
    }
    
    
    /**
     * Brings the three local files under localPath in line with checkMap: files absent remotely
     * are removed, files whose last-modified time differs from the remote timestamp are downloaded
     * again, and matching ones are left alone. An IOException during a transfer removes the
     * partial file and propagates, skipping the remaining names.
     */
    private void updateFile( FTPClient client, HashMap< String, FTPFile > checkMap, String localPath ) throws IOException
    {
        File fileList = new File( localPath );
        if( !fileList.exists( ) )
        {
            // Creates the language and article folders on the first sync.
            fileList.mkdirs( );
        }

        ArrayList< String > clFileNameList = new ArrayList<>( );
        clFileNameList.add( FILE_TITLE );
        clFileNameList.add( FILE_CONTENT );
        clFileNameList.add( FILE_PICTURE );
        for( String strFileName : clFileNameList )
        {
            FTPFile ftpFile = checkMap.get( strFileName );
            // A file missing on the server makes the local copy stale, so it is removed.
            if( ftpFile == null )
            {
                File fileTemp = new File( localPath + strFileName );
                if( fileTemp.exists( ) )
                {
                    fileTemp.delete( );
                }

                continue;
            }

            File saveLocalFile = new File( localPath + strFileName );
            if( saveLocalFile.exists( ) )
            {
                // Equality relies on the local file having been stamped with the remote time after
                // its download; any difference, older or newer, forces a fresh download.
                if( saveLocalFile.lastModified( ) != ftpFile.getTimestamp( ).getTimeInMillis( ) )
                {
                    saveLocalFile.delete( );
                    MyLog.v( strFileName + " saveLocalFile.delete" );
                }
            }
            if( !saveLocalFile.exists( ) )
            {
                long nFileMS = ftpFile.getTimestamp( ).getTimeInMillis( );

                // A relative name works because start() already changed into the article folder.
                InputStream clRemoteFileStream = client.retrieveFileStream( strFileName );
                // Null means the transfer could not start; the file stays missing and the next
                // name is tried.
                if( clRemoteFileStream == null )
                {
                    MyLog.v( strFileName + " retrieve failed" );
                    continue;
                }
                FileOutputStream clLocalFileOutputStream = null;
                try
                {
                    clLocalFileOutputStream = new FileOutputStream( saveLocalFile );
                    byte[] bytes = new byte[ 1024 ];
                    int nLength;
                    while( ( nLength = clRemoteFileStream.read( bytes, 0, bytes.length ) ) != -1 )
                    {
                        clLocalFileOutputStream.write( bytes, 0, nLength );
                    }
                }
                catch( IOException eEx )
                {
                    // Closing and clearing the reference here lets the partial file be deleted and
                    // keeps finally from closing the stream a second time.
                    if( clLocalFileOutputStream != null )
                    {
                        clLocalFileOutputStream.close( );
                        clLocalFileOutputStream = null;
                    }
                    saveLocalFile.delete( );
                    throw eEx;
                }
                finally
                {
                    if( clLocalFileOutputStream != null )
                    {
                        clLocalFileOutputStream.close( );
                    }
                    clRemoteFileStream.close( );
                    // commons-net requires completePendingCommand after a retrieveFileStream
                    // transfer before the client accepts the next command.
                    client.completePendingCommand( );
                }

                //update last modify time.
                saveLocalFile.setLastModified( ftpFile.getTimestamp( ).getTimeInMillis( ) );
                // Only downloaded files feed the maximum, e.g. downloads stamped 1200 and 900
                // raise a value of 1000 to 1200.
                if( nFileMS > m_FileUpdateMaxTimeMS )
                {
                    m_FileUpdateMaxTimeMS = nFileMS;
                }

                MyLog.v( strFileName + " write" );
            }
            else
            {
                MyLog.v( strFileName + " nothing to do" );
            }
        }


    }
    

    
    
    //--------------------
    //  Load
    //--------------------
    private ArrayList< NewsData > loadAllArtical( )
    {
        // Indices whose folder is missing or holds none of the three files are skipped, so with
        // articles 2 and 4 absent the list holds three entries, for indices 1, 3 and 5 in that
        // order.
        ArrayList< NewsData > clArticleList = new ArrayList<>( );
        
        for( int i = 1 ; i <= ARTICLE_COUNT ; i++ )
        {
            // The tag is read from the current default locale on every iteration.
            final String strLang = getLanguageTag( );
            NewsData clData = NewsData.loadLocalFile( getLocalArticlePath( strLang, i ) );
            if( clData != null )
            {
                clArticleList.add( clData );
            }
        }
        
        return clArticleList;
    }
    
    
    //--------------------
    //  Get
    //--------------------
    /**
     * 取得url封裝資料夾路徑
     */
    private String getFTPArticleFolderPath( int nIndex )
    {
        // The enum constant name, e.g. WorkoutPlus, becomes the first folder.
        return String.format( PATH, m_ModuleType.toString( ), getLanguageTag( ), nIndex );
    }
    
    
    /**
     * 取得本地文章存放路徑
     *
     * @param nIndex the index
     * @return local path
     */
    private String getLocalArticlePath( String languageTag, int nIndex )
    {
        // The trailing separator lets callers append file names directly, e.g. cache
        // root/ja/article_2/ followed by title.txt.
        return m_CacheFile.getAbsolutePath( ) + '/' + languageTag + "/article_" + nIndex + '/';
    }
    
    /**
     * 取得當前的語系
     *
     * @return ja , zh-rCN ,zh-rTW ... eg
     */
    private String getLanguageTag( )
    {
        // Seven language codes are matched, ignoring case, and Chinese splits into two tags; every
        // other language falls back to en, e.g. fr gives en.
        Locale clLocale = Locale.getDefault( );
        final String strLanguage = clLocale.getLanguage( );
        if( strLanguage.equalsIgnoreCase( "de" ) )
        {
            return "de";
        }
        else if( strLanguage.equalsIgnoreCase( "es" ) )
        {
            return "es";
        }
        else if( strLanguage.equalsIgnoreCase( "it" ) )
        {
            return "it";
        }
        else if( strLanguage.equalsIgnoreCase( "ja" ) )
        {
            return "ja";
        }
        else if( strLanguage.equalsIgnoreCase( "nl" ) )
        {
            return "nl";
        }
        else if( strLanguage.equalsIgnoreCase( "ko" ) )
        {
            return "ko";
        }
        else if( strLanguage.equalsIgnoreCase( "zh" ) )
        {
            // A Chinese locale whose country contains CN maps to zh-rCN; any other region, or no
            // country at all, maps to zh-rTW, e.g. zh_HK gives zh-rTW.
            final String strCountry = clLocale.getCountry( );
            if( strCountry.contains( "CN" ) )
            {
                return "zh-rCN";
            }

            return "zh-rTW";
        }
        
        return "en";
    }
}
