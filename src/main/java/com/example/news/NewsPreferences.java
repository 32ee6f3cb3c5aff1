/*
 * Persists one millisecond timestamp in a private shared-preferences file; News compares
 * downloaded file times against it to decide whether a result counts as new.
 */
package com.example.news;

import android.content.Context;
import android.content.SharedPreferences;

public class NewsPreferences
{
    //====================
    //  Define
    //====================
    private static final String SHARED_PREFERENCE_NAME  = "News.xml";
    private static final String PREF_KEY_UPDATE_TIME_MS = "updateTimeMS";
    
    
    //====================
    //  Variable
    //====================
    private SharedPreferences m_SharedPreferences = null;
    
    
    //--------------------
    //  Construct
    //--------------------
    public NewsPreferences( Context context )
    {
        m_SharedPreferences = context.getSharedPreferences( SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE );
    }
    
    
    //--------------------
    //  Set
    //--------------------
    public void setUpdateTime( long nTimeMS )
    {
        // apply() writes to disk asynchronously, but the new value is visible to the next
        // getUpdateTimeMS call at once.
        m_SharedPreferences.edit( ).putLong( PREF_KEY_UPDATE_TIME_MS, nTimeMS ).apply( );
    }
    
    
    //--------------------
    //  Get
    //--------------------
    public long getUpdateTimeMS( )
    {
        // Returns -1 when nothing has been stored yet, so any downloaded timestamp compares as
        // newer.
        return m_SharedPreferences.getLong( PREF_KEY_UPDATE_TIME_MS, -1 );
    }
}
