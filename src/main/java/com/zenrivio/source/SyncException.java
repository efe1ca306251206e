/*
 * Checked exception for sync failures that carries an integer status, which stays 0 when the
 * no-argument constructor is used.
 */
package com.zenrivio.source;

public class SyncException extends Exception
{

    private static final long serialVersionUID = 1645667657676756L;
    private int mStatus;

    public SyncException()
    {
        super( SyncException.class.getSimpleName() );
    }

    public SyncException( String message , int aStatus )
    {
        super( message );
        mStatus = aStatus;
    }

    public int getStatus()
    {
        return mStatus;
    }

}
