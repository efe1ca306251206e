/*
 * Compares entities fetched from a remote source against a snapshot of the rows already in
 * persistent storage. onOperationStart loads the file and folder snapshots. Each
 * checkEntityOperationState call then classifies one entity as NEW, SAME or NOT_SAME and takes its
 * match out of the snapshot, so whatever is still listed afterward is what the getRemaining
 * methods report for deletion. onOperationCompleted drops both lists, so every check must fall
 * between start and completion.
 */
package com.zenrivio.source;

import com.zenrivio.logging.LogRouter;

import java.util.List;

public class SyncDiffAnalyzer
{
    public static final int NOT_SAME = 1;
    public static final int SAME = 0;
    public static final int NEW = 2;
    /**
     * Null outside onOperationStart and onOperationCompleted; shrinks as entities are matched.
     */
    private List<FileEntity> mFileEntitiesFromDb;
    protected List<FileEntity> mFolderEntitiesFromDb;
    private PersistentDataStorage mStorage;

    public SyncDiffAnalyzer( PersistentDataStorage aStorage )
    {
        mStorage = aStorage;
    }

    /**
     * Finds the stored entity equal to aEntity in the folder or file snapshot; with abRemoveItem
     * the match is also taken out so it is not later reported for deletion. Returns null when no
     * equal entity is listed.
     */
    private FileEntity containsFileEntity( FileEntity aEntity ,
            boolean abRemoveItem )
    {
        FileEntity lEntity = null;
        List<FileEntity> lList = null;

        if ( aEntity.isIsFolder() )
        {
            lList = mFolderEntitiesFromDb;
        }
        else
        {
            lList = mFileEntitiesFromDb;
        }

        int lnIndex = lList.indexOf( aEntity );

        if ( lnIndex >= 0 )
        {
            lEntity = lList.get( lnIndex );
            if ( abRemoveItem && lList != null && lEntity != null )
            {
                LogRouter.debug( "SyncAnalyzer" ,
                        "Removed item:" + lList.remove( lEntity ) );
            }
        }
        return lEntity;
    }

    /**
     * Removes from the file snapshot every file whose parent's remote id matches aEntity's,
     * ignoring case, so files of a folder that is not walked again are kept.
     */
    private void removeChildrens( FileEntity aEntity )
    {
        String lRemoteId = aEntity.getRemoteId();
        FileEntity lTemp = null;
        
        for ( int lnIndex = 0; lnIndex < mFileEntitiesFromDb.size(); lnIndex++ )
        {
            lTemp = mFileEntitiesFromDb.get( lnIndex );
            if ( lTemp.mParent == null )
            {
                continue;
            }
            if ( lRemoteId.equalsIgnoreCase( lTemp.mParent.getRemoteId() ) )
            {
                mFileEntitiesFromDb.remove( lTemp );
                // Steps back because the removal shifted the next file into this index.
                lnIndex = lnIndex - 1;
            }
        }
    }

    /**
     * Returns NEW when storage has no equal entity; otherwise it copies the stored row id onto
     * aEntity, and any status from isEntityUpdated other than SAME or NOT_SAME leaves NEW.
     */
    public int checkEntityOperationState( FileEntity aEntity )
    {
        int lnOpState = NEW;

        FileEntity lDbFileEntity = containsFileEntity( aEntity, true );
        if ( lDbFileEntity != null )
        {
            // A folder with an unchanged state is still treated as updated
            // when the persistent storage is missing some of its children, so
            // that the missing items get synced again
            int lnStatus = lDbFileEntity.isEntityUpdated( aEntity );
            aEntity.setDbRowId( lDbFileEntity.getDbRowId() );
            if ( SAME == lnStatus )
            {
                lnOpState = SAME;
                if ( lDbFileEntity.isIsFolder() )
                {
                    if ( mStorage.checkIfMissingChildren( lDbFileEntity
                            .getRemoteId() ) )
                    {
                        lnOpState = NOT_SAME;
                    }
                    else
                    {
                        removeChildrens( lDbFileEntity );
                    }
                }
            }
            else if ( NOT_SAME == lnStatus )
            {
                lnOpState = NOT_SAME;
            }
        }
        return ( lnOpState );
    }

    /**
     * Returns the snapshot list itself, holding only entries never matched since onOperationStart.
     */
    public List<FileEntity> getRemainingFileEntitiesForDeletion()
    {
        return mFileEntitiesFromDb;
    }

    public List<FileEntity> getRemainingFolderEntitiesForDeletion()
    {
        return mFolderEntitiesFromDb;
    }

    protected boolean isEntitySame( FileEntity aObject1 , FileEntity aObject2 )
    {
        return aObject1 != null && aObject1.equals( aObject2 );
    }

    public void onOperationCompleted()
    {
        mFileEntitiesFromDb = null;
        mFolderEntitiesFromDb = null;
    }
    
    public void onOperationStart()
    {
        mFileEntitiesFromDb = mStorage.getAllFileEntities();
        mFolderEntitiesFromDb = mStorage.getAllFolderEntities();
    }

}
