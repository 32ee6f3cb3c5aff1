/*
 * Wraps Android logging so verbose messages and stack traces are emitted only while the static
 * DEBUG flag is true.
 */
package com.example.news;

import android.util.Log;

public class MyLog
{
    public static boolean DEBUG = false;

    
    public static void v( String msg )
    {
        if( DEBUG == true )
        {
            Log.v( "Chk", msg );
        }
    }
    
    
    public static void printStackTrace( Exception e )
    {
        if( DEBUG == true )
        {
            e.printStackTrace( );
        }
    }
    
}
