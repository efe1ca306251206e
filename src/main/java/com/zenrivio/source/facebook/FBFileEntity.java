/*
 * Extends the generic file entity with Facebook metadata: cover photo, description, location,
 * author, type, tags and comments. The tag and comment lists are created only on the first add.
 * Their getters may therefore return null, while the size and index helpers treat null as empty.
 * clone copies into a target and deep-copies the author, tags and comments. isEntityUpdated adds
 * Facebook checks after the superclass check, returning -1 at the first difference found and 0
 * otherwise.
 */
package com.zenrivio.source.facebook;

import com.zenrivio.source.FileEntity;
import com.zenrivio.source.facebook.resp.FBResponseStructure;
import com.zenrivio.source.facebook.resp.FacebookComment;
import com.zenrivio.source.facebook.resp.FacebookTag;
import com.zenrivio.source.facebook.resp.From;

import java.util.ArrayList;
import java.util.List;

/*
 * Facebook file entity
 */
public class FBFileEntity extends FileEntity {
	private String mCoverPhoto;
	private String mDescription;
	private String mLocation;
	private From mFrom;
	private FBResponseStructure.TYPE mType;
	private List<FacebookTag> mTags;
	private List<FacebookComment> mComments;

	/*
	 * Add comment
	 */
	public void addComment(FacebookComment comment) {
		// The list is created on the first add, so an entity that never had a comment keeps a null
		// list.
		if(mComments == null) {
			mComments = new ArrayList<FacebookComment>();
		}
		mComments.add(comment);
	}
	
	/*
	 * Add tags
	 */
	public void addTag(FacebookTag tag) {
		if(mTags == null) {
			mTags = new ArrayList<FacebookTag>();
		}
		mTags.add(tag);
	}
	
	/*
	 * Clones into the given entity, or into a new one if it is not a FBFileEntity
	 */
	@Override
	public FileEntity clone(FileEntity from) {
		FBFileEntity file;
		// An FBFileEntity target is overwritten in place and returned. Any other target is
		// ignored, and a fresh entity receives the copy.
		if (from instanceof FBFileEntity) {
			file = (FBFileEntity) from;
		} else {
			file = new FBFileEntity();
		}
		super.clone(file);
		file.mCoverPhoto = mCoverPhoto;
		file.mDescription = mDescription;
		// The author, tags and comments are cloned, so later edits to the copy do not reach this
		// entity. The strings and type are shared.
		file.mFrom = mFrom != null ? mFrom.clone() : null;
		file.mLocation = mLocation;
		file.mType = mType;
		// Cloned items replace the target's existing lists.
		List<FacebookTag> tags = mTags;
		List<FacebookComment> comments = mComments;
		// The lists were read into locals first. That keeps cloning into this same object working:
		// the old lists are still iterated after the fields are cleared and rebuilt.
		file.mTags = null;
		file.mComments = null;
		if(tags != null) {
			for (FacebookTag tag : tags) {
				file.addTag(tag.clone());
			}
		}
		if(comments != null) {
			for(FacebookComment comment: comments) {
				file.addComment(comment.clone());
			}
		}
		return file;
	}
	
	
	public FacebookComment getCommentAt(int position) {
		// A null list gives null for any position. Otherwise an out-of-range position throws from
		// List.get.
		return mComments == null ? null : mComments.get(position);
	}
	
	public List<FacebookComment> getComments() {
		// Returns the live list, so changes made by the caller alter this entity.
		return mComments;
	}
	
	public int getCommentsSize() {
		return mComments == null ? 0 : mComments.size();
	}
	
	
	public String getCoverPhoto() {
		return mCoverPhoto;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	/**
	 * @return the mFrom
	 */
	public From getFrom() {
		return mFrom;
	}
	
	public String getLocation() {
		return mLocation;
	}
	
	public FacebookTag getTagAt(int position) {
		return mTags == null ? null : mTags.get(position);
	}
	
	public List<FacebookTag> getTags() {
		return mTags;
	}
	
	public int getTagsSize() {
		return mTags == null ? 0 : mTags.size();
	}
	
	
	/**
	 * @return the mType
	 */
	public FBResponseStructure.TYPE getmType() {
		return mType;
	}
	
	/*
	 * Compares this entity with the given one
	 */
	@Override
	public int isEntityUpdated(Object newEntity) {
		// A non-zero result from the superclass is returned unchanged before any Facebook field is
		// examined.
		int result = super.isEntityUpdated(newEntity);
		if((result != 0)) {
			return result;
		}

		FBFileEntity fb = newEntity instanceof FBFileEntity ? (FBFileEntity)newEntity : null;
		// A matching download link, compared without case, returns -1 before any other field is
		// compared.
		if(fb != null && getDownloadLink() != null && getDownloadLink().equalsIgnoreCase(fb.getDownloadLink())){
			return -1;
		}
		
		if(fb == null) {
			// When compared with a non-Facebook object, this returns -1 only when the cover photo,
			// a non-empty tag list and a non-empty comment list are all present. If any one is
			// missing, it returns 0.
			if(mCoverPhoto == null || mTags == null || mTags.size() == 0 || mComments == null || mComments.size() == 0) {
				return 0;
			}
			return -1;
		}
		
		// Only the presence of the cover photo is compared, not its value: "a" against "b" passes
		// this check.
		if((mCoverPhoto == null && fb.mCoverPhoto != null) || (mCoverPhoto != null && fb.mCoverPhoto == null)) {
			return -1;
		}
		
		if((mTags == null && fb.mTags != null) || (mTags != null && fb.mTags == null)) {
			return -1;
		}
		
		if((mComments == null && fb.mComments != null) || (mComments != null && fb.mComments == null)) {
			return -1;
		}
		
		// Tags are compared by count, then by name in order and without case, so reordering the
		// same tags returns -1.
		if(mTags != null) {
			final int size = mTags.size();
			if(size != fb.mTags.size()) {
				return -1;
			}
			
			// walks the tags and returns -1 at the first differing name
			for(int i = 0; i < size; i++) {
				FacebookTag t1 = mTags.get(i);
				FacebookTag t2 = fb.mTags.get(i);
				if(t1.getName().equalsIgnoreCase(t2.getName()) == false){
					return -1;
				}
			}
		}
		
		// Comments are compared the same way, by message in order and without case.
		if(mComments != null) {
			final int size = mComments.size();
			if(size != fb.mComments.size()) {
				return -1;
			}
			
			// walks the comments and returns -1 at the first differing message
			for(int i = 0; i < size; i++) {
				FacebookComment c1 = mComments.get(i);
				FacebookComment c2 = fb.mComments.get(i);
				if(c1.getMessage().equalsIgnoreCase(c2.getMessage()) == false){
					return -1;
				}
			}
		}
		
		return 0;
	}
	
	/*
	 * Setting down comments
	 */
	public void setComments(List<FacebookComment> comments) {
		// Stores the caller's list itself, so later addComment calls append to that list.
		mComments = comments;
	}

	public void setCoverPhoto(String coverPhoto) {
		mCoverPhoto = coverPhoto;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	/**
	 * @param from the mFrom to set
	 */
	public void setFrom(From from) {
		mFrom = from;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	/*
	 * set tags
	 */
	public void setTags(List<FacebookTag> tags) {
		mTags = tags;
	}
	
	/**
	 * @param type the mType to set
	 */
	public void setType(FBResponseStructure.TYPE type) {
		this.mType = type;
	}

}
