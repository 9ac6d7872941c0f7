/*
 * Turns a list of posts into display rows for an Android list view, one row for each visual piece
 * of a post, and keeps those rows in step when comments, likes or a whole post change. For each
 * post passed to handleData, a PostAssistItem reads its images, mentioned users, likes and
 * comments, keeping only the last three likes and last five comments unless expanded. A run of
 * PostShowItem rows is then appended in a fixed order: header, image rows, mention rows, likes,
 * comments header, comments, footer. All methods share mShowingData (the rows) and mPostAssistData
 * (per-post state keyed by the id as a string). The reload methods find a post's rows by id and
 * rely on that fixed order to splice rows back in place, then call notifyDataSetChanged.
 */
package com.teltaria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.model.dao.AtModel;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateAdapter;
import com.teltaria.app.util.SdkUtil;
import com.teltaria.app.view.home.HomePostAts;
import com.teltaria.app.view.home.HomePostComments;
import com.teltaria.app.view.home.HomePostCommentsHeader;
import com.teltaria.app.view.home.HomePostFooter;
import com.teltaria.app.view.home.HomePostHeader;
import com.teltaria.app.view.home.HomePostImages;
import com.teltaria.app.view.home.HomePostLikes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.sprinkles.Model;

/**
 * The base class holds the posts in mData, but getCount, getItem and getView here work on the
 * derived row list, so every position is a row, not a post.
 */
public class HomePostAdapter extends DataUpdateAdapter {
	
	/**
	 * Per-post view state: parsed image info, mentioned users, the likes and comments currently
	 * shown, and the two expand flags that decide whether likes and comments are trimmed.
	 * handleData stores it in mPostAssistData under the post id and every row of that post points
	 * to it.
	 */
	public static class PostAssistItem {
		/**
		 * How many of the newest comments show while collapsed, and also the total above which a
		 * comments header row is added.
		 */
		final int COMMENT_LIMIT_COUNT = 5;
		
		public PostEntity mPostEntity;
		public String mPostIdStr;
		public boolean mExpandingComments;
		public boolean mExpandingLikes;
		public List<UserEntity> mShowingAtUsers;
		public int mTotalLikesCount;
		public List<UserEntity> mShowingLikeUsers;
		public int mTotalCommentsCount;
		public List<CommentEntity> mShowingComments;
		
		public List<HomePostImages.PostImageInfo> mShowingImageInfos;
		
		public PostAssistItem(PostEntity postEntity) {
			mPostEntity = postEntity;
			mPostIdStr = String.valueOf(mPostEntity.getId());
			// Both flags are set before the update calls because updateLikes and updateComments
			// read them, so a new item always starts collapsed.
			mExpandingComments = false;
			mExpandingLikes = false;
			
			mShowingAtUsers = new ArrayList<UserEntity>();
			mShowingLikeUsers = new ArrayList<UserEntity>();
			mShowingComments = new ArrayList<CommentEntity>();
			
			mShowingImageInfos = new ArrayList<HomePostImages.PostImageInfo>();
			
			updatePictures();
			updateAts();
			updateLikes();
			updateComments();
		}
		
		/**
		 * Splits the comma-separated path, color, width and height strings as parallel lists. A
		 * path with no matching entry at the same index gets a fixed default color and a 100 by
		 * 100 size. A null or empty path string yields no images.
		 */
		public void updatePictures() {
			mShowingImageInfos.clear();
			
			if (mPostEntity.getImagepath() != null && mPostEntity.getImagepath().length() > 0) {
				String[] paths = mPostEntity.getImagepath().split(",");
				String[] colors;
				String[] widths;
				String[] heights;
				
				if (mPostEntity.getImagecolor() != null) {
					colors = mPostEntity.getImagecolor().split(",");
				} else {
					colors = new String[0];
				}
				
				if (mPostEntity.getImagewidth() != null) {
					widths = mPostEntity.getImagewidth().split(",");
				} else {
					widths = new String[0];
				}
				
				if (mPostEntity.getImageheight() != null) {
					heights = mPostEntity.getImageheight().split(",");
				} else {
					heights = new String[0];
				}
				
				// Example: paths "a,b,c" with widths "200,300" gives widths 200, 300 and then the
				// default 100 for the third image. Surplus color or size entries beyond the path
				// count are ignored.
				for (int i = 0; i < paths.length; i ++) {
					String path = paths[i];
					String color = (i < colors.length) ? colors[i] : "#e4e4e4";
					int width   = (i < widths.length) ? Integer.valueOf(widths[i]) : 100;
					int height   = (i < heights.length) ? Integer.valueOf(heights[i]) : 100;
					
					HomePostImages.PostImageInfo postImageInfo = new HomePostImages.PostImageInfo(path, color, width, height);
					mShowingImageInfos.add(postImageInfo);
				}
			}
		}
		
		public void updateAts() {
			mShowingAtUsers.clear();
			
			// One user per mention record, in the order the query returns them; every mention is
			// kept, with no trimming.
			List<AtModel> atModels = AtModel.getList(mPostEntity.getId());
			for (AtModel atModel : atModels) {
				mShowingAtUsers.add(atModel.getUser());
			}
		}
		
		public void updateLikes() {
			List<LikeModel> likeModels = LikeModel.getList(mPostEntity.getId());
			
			// The total is taken before trimming, so the likes row can show the full count while
			// listing only some users.
			mTotalLikesCount = likeModels.size();
			
			mShowingLikeUsers.clear();
			
			int start = 0;
			
			// Example: 5 likes while collapsed gives start 2, so the last three (indices 2 to 4)
			// are shown. With 3 or fewer, or once expanded, all are shown.
			if (mTotalLikesCount > 3 && !mExpandingLikes)
				start = likeModels.size() - 3;
			
			for (int i = start; i < likeModels.size(); i ++) {
				LikeModel likeModel = likeModels.get(i);
				mShowingLikeUsers.add(likeModel.getUser());
			}
		}
		
		/**
		 * Example: 7 comments while collapsed gives true; 5 comments, or any count once expanded,
		 * gives false.
		 */
		public boolean shouldShowHeader() {
			return !mExpandingComments && mTotalCommentsCount > COMMENT_LIMIT_COUNT;
		}
		
		public void updateComments() {
			List<CommentEntity> commentEntities = CommentEntity.getList(mPostEntity.getId());
			
			mTotalCommentsCount = commentEntities.size();
			
			mShowingComments.clear();
			
			int start = 0;
			
			// Example: 8 comments while collapsed gives start 3, keeping indices 3 to 7, the five
			// at the end of the query result.
			if (mTotalCommentsCount > COMMENT_LIMIT_COUNT && !mExpandingComments)
				start = commentEntities.size() - COMMENT_LIMIT_COUNT;
			
			for (int i = start; i < commentEntities.size(); i ++) {
				CommentEntity commentEntity = commentEntities.get(i);
				mShowingComments.add(commentEntity);
			}
		}
	}
	
	/**
	 * One row of the list. Which optional field is set depends on the type: image info for image
	 * rows, users for mention rows, a comment for comment rows.
	 */
	public static class PostShowItem {
		/**
		 * Ordinals double as list view types, and Image1 to Image3 must sit at ordinals 1 to 3
		 * because createImagePostShowItem indexes values() by image count. PostItemTypeCount must
		 * stay last, since its ordinal is the view type count.
		 */
		public enum PostItemType {
			PostItemTypeHeader,
			PostItemTypeImage1,
			PostItemTypeImage2,
			PostItemTypeImage3,
			PostItemTypeAts,
			PostItemTypeLikes,
			PostItemTypeCommentsHeader,
			PostItemTypeComments,
			PostItemTypeFooter,
			PostItemTypeCount,
		}
		
		public PostAssistItem postAssistItem;
		public PostItemType type;
		public List<HomePostImages.PostImageInfo> showingImageInfos;
		public List<UserEntity> atUsers;
		public CommentEntity commentEntity;
		
		public PostShowItem(PostAssistItem postAssistItem, PostItemType type) {
			this.postAssistItem = postAssistItem;
			this.type = type;
		}
		
		/**
		 * Returns null for fewer than one or more than three images. handleData only passes slices
		 * of one to three.
		 */
		static PostShowItem createImagePostShowItem(PostAssistItem assistItem, List<HomePostImages.PostImageInfo> showingImageInfos) {
			if (showingImageInfos.size() < 1 || showingImageInfos.size() > 3) {
				return null;
			}
			
			// Example: two images gives values()[2], which is PostItemTypeImage2 because Header
			// takes ordinal 0.
			PostItemType type = PostItemType.values()[showingImageInfos.size()];
			PostShowItem showItem = new PostShowItem(assistItem, type);
			showItem.showingImageInfos = showingImageInfos;
			
			return showItem;
		}
		
		static PostShowItem createAtsPostShowItem(PostAssistItem assistItem, List<UserEntity> atUsers) {
			PostShowItem showItem = new PostShowItem(assistItem, PostItemType.PostItemTypeAts);
			showItem.atUsers = atUsers;
			
			return showItem;
		}
		
		static PostShowItem createCommentsPostShowItem(PostAssistItem assistItem, CommentEntity comment) {
			PostShowItem showItem = new PostShowItem(assistItem, PostItemType.PostItemTypeComments);
			showItem.commentEntity = comment;
			
			return showItem;
		}
	}
	
	/**
	 * Raw list that holds only PostShowItem rows; getItemViewType, getView and the reload methods
	 * cast its entries without checking.
	 */
	protected List mShowingData;
	/**
	 * Keyed by String.valueOf of the post id. A post id that repeats across calls replaces the
	 * earlier entry, while both posts' rows stay in mShowingData.
	 */
	protected HashMap<String, PostAssistItem> mPostAssistData;
	
	private Context mContext;
	private HomePostEventListener listener;
	private int AT_AVATAR_SIZE;
	private int AT_AVATAR_PADDING;
	private int AT_AVATAR_ROW_COUNT;

	public HomePostAdapter(Context context, HomePostEventListener listener) {
		super(context);
		mContext = context;
		this.listener = listener;
		
		mShowingData = new ArrayList();
		mPostAssistData = new HashMap<String, HomePostAdapter.PostAssistItem>();
		
		int screenWidth = SdkUtil.getWindowWidth(mContext);
		AT_AVATAR_SIZE = context.getResources().getDimensionPixelSize(R.dimen.home_at_avatar_size);
		AT_AVATAR_PADDING = context.getResources().getDimensionPixelSize(R.dimen.home_at_avatar_padding);
		// Mentioned-user avatars that fit across the screen after a margin on each side. Example:
		// width 1080, margin 45, avatar 120, padding 30 gives (1080 - 90) / 150 = 6 per row.
		AT_AVATAR_ROW_COUNT = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.body_margin_15) * 2) / (AT_AVATAR_SIZE + AT_AVATAR_PADDING);
	}
	
	@Override
	public void setData(List data) {
		// Rows and per-post state are emptied before the base class receives the new list, so
		// nothing from the previous list is kept.
		mShowingData.clear();
		mPostAssistData.clear();
		super.setData(data);
	}
	
	@Override
	public void addData(List data) {
		// No clearing here, so rows for added posts go after the existing ones.
		super.addData(data);
	}
	
	@Override
	public int getCount() {
		return mShowingData == null ? 0 : mShowingData.size();
	}

	@Override
	public Object getItem(int position) {
		return mShowingData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever rows are inserted or removed above.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		PostShowItem showItem = (PostShowItem) mShowingData.get(position);
		return showItem.type.ordinal();
	}
	
	@Override
	public int getViewTypeCount() {
		// PostItemTypeCount's ordinal equals the number of real row types before it, which is
		// nine.
		return PostShowItem.PostItemType.PostItemTypeCount.ordinal();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PostShowItem showItem = (PostShowItem) getItem(position);
		
		// Each branch inflates its own layout only when there is no recycled view. This is sound
		// because the view type equals the row type, so a recycled view always comes from a row of
		// the same type. A new helper fills the view on every call.
		switch (showItem.type) {
		case PostItemTypeHeader:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_header, null);
			}
			
			HomePostHeader vh = new HomePostHeader(position, mContext, showItem.postAssistItem.mPostEntity, listener);
			vh.fillView(convertView);
		}
			break;
		case PostItemTypeImage1:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_image1, null);
			}
			
			HomePostImages vh = new HomePostImages(position, mContext, showItem.postAssistItem, showItem);
			vh.fillView(convertView);
		}
			break;
		case PostItemTypeImage2:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_image2, null);
			}
			
			HomePostImages vh = new HomePostImages(position, mContext, showItem.postAssistItem, showItem);
			vh.fillView(convertView);
		}
			break;
		case PostItemTypeImage3:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_image3, null);
			}
			
			HomePostImages vh = new HomePostImages(position, mContext, showItem.postAssistItem, showItem);
			vh.fillView(convertView);
		}
			break;
		case PostItemTypeAts:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_ats, null);
			}
			
			String postIdStr = String.valueOf(showItem.postAssistItem.mPostEntity.getId());
			PostAssistItem assistItem = mPostAssistData.get(postIdStr);
			
			HomePostAts vh = new HomePostAts(position, mContext, showItem.postAssistItem.mPostEntity, listener);
			// The row is the first row of mentions when its first user sits at index 0 of the full
			// mention list. Example: with 6 avatars per row, the row holding users 6 to 11 starts
			// at index 6, so it is not the first.
			boolean isFirstRow = (assistItem.mShowingAtUsers.indexOf(showItem.atUsers.get(0)) == 0);
			vh.fillView(convertView, showItem.atUsers, isFirstRow);
		}
			break;
		case PostItemTypeLikes:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_likes, null);
			}
			
			String postIdStr = String.valueOf(showItem.postAssistItem.mPostEntity.getId());
			PostAssistItem assistItem = mPostAssistData.get(postIdStr);
			
			HomePostLikes vh = new HomePostLikes(position, mContext, showItem.postAssistItem.mPostEntity, listener);
			// The likes row has no fields of its own. The shown users and the total come from the
			// post's shared state, so a reload only needs to refresh that state.
			vh.fillView(convertView, assistItem.mShowingLikeUsers, assistItem.mTotalLikesCount);
		}
			break;
		case PostItemTypeCommentsHeader:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_comments_header, null);
			}
			
			String postIdStr = String.valueOf(showItem.postAssistItem.mPostEntity.getId());
			PostAssistItem assistItem = mPostAssistData.get(postIdStr);
			
			HomePostCommentsHeader vh = new HomePostCommentsHeader(position, mContext, showItem.postAssistItem.mPostEntity, assistItem.mTotalCommentsCount, listener);
			vh.fillView(convertView);
		}
			break;
		case PostItemTypeComments:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_comments, null);
			}
			
			String postIdStr = String.valueOf(showItem.postAssistItem.mPostEntity.getId());
			PostAssistItem assistItem = mPostAssistData.get(postIdStr);
			
			HomePostComments vh = new HomePostComments(position, mContext, showItem.postAssistItem.mPostEntity, 
					showItem.commentEntity, listener);
			// When no "more comments" header is shown, the first visible comment shows the
			// comment icon.
			boolean showCommentIcon = !assistItem.shouldShowHeader() && assistItem.mShowingComments.indexOf(showItem.commentEntity) == 0;
			vh.fillView(convertView, showCommentIcon);
		}
			break;
		case PostItemTypeFooter:
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.home_post_footer, null);
			}
			
			HomePostFooter vh = new HomePostFooter(position, mContext, showItem.postAssistItem.mPostEntity, listener);
			vh.fillView(convertView);
		}
			break;
		default:
			break;
		}
		
		return convertView;
	}
	
	@Override
	public void remove(Object item) {
		mData.remove(item);
		
		List removeList = new ArrayList();
		
		for (int i = 0; i < mShowingData.size(); i ++) {
			PostShowItem showItem = (PostShowItem) mShowingData.get(i);
			if (showItem.postAssistItem.mPostEntity == item) {
				removeList.add(showItem);
			}
		}
		
		for (int i = 0; i < removeList.size(); i ++) {
			mShowingData.remove(removeList.get(i));
		}
	}
	
	@Override
	public void clear() {
		if (mData != null) mData.clear();
		if (mShowingData != null) mShowingData.clear();
	}
	
	@Override
	protected List handleData(List data) {
		if (data == null) {
			return data;
		}
		
		for (int i = 0; i < data.size(); i ++) {
			PostEntity postEntity = (PostEntity) data.get(i);
			PostAssistItem assistItem = new PostAssistItem(postEntity);
			mPostAssistData.put(assistItem.mPostIdStr, assistItem);
			
			//post header
			mShowingData.add(new PostShowItem(assistItem, PostShowItem.PostItemType.PostItemTypeHeader));
			
			//post pictures
			switch (assistItem.mShowingImageInfos.size()) {
			case 0:
				break;
			case 1:
			case 2:
			case 3:
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos));
				break;
			case 4:
			case 5:
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(0, 2)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(2, assistItem.mShowingImageInfos.size())));
				break;
			case 6:
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(0, 3)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(3, 6)));
				break;
			case 7:
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(0, 2)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(2, 4)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(4, 7)));
				break;
			case 8:
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(0, 2)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(2, 5)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(5, 8)));
				break;
			// Nine or more images give three rows of three, so only the first nine images get
			// rows.
			default:
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(0, 3)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(3, 6)));
				mShowingData.add(PostShowItem.createImagePostShowItem(assistItem, assistItem.mShowingImageInfos.subList(6, 9)));
				break;
			}
			
			//post ats
			if (assistItem.mShowingAtUsers.size() > 0) {
				// Rounds the row count up. Example: 13 users at 6 per row gives (13 - 1) / 6 + 1 =
				// 3 rows.
				int lineCount = (assistItem.mShowingAtUsers.size() - 1) / AT_AVATAR_ROW_COUNT + 1;
				
				for (int j = 0; j < lineCount; j ++) {
					int start = j * AT_AVATAR_ROW_COUNT;
					// The end is capped at the list size, so with 13 users and 6 per row the
					// slices are 0 to 6, 6 to 12 and 12 to 13.
					int end = ((j + 1) * AT_AVATAR_ROW_COUNT < assistItem.mShowingAtUsers.size()) ? (j + 1) * AT_AVATAR_ROW_COUNT : assistItem.mShowingAtUsers.size();
					
					List<UserEntity> atUsers = assistItem.mShowingAtUsers.subList(start, end);
					mShowingData.add(PostShowItem.createAtsPostShowItem(assistItem, atUsers));
				}
			}
			
			//post likes
			if (assistItem.mTotalLikesCount > 0) {
				// The likes row is added only when the post has at least one like;
				// reloadPostLikesForPostEntity adds or drops it later as the count changes.
				mShowingData.add(new PostShowItem(assistItem, PostShowItem.PostItemType.PostItemTypeLikes));
			}
			
			//post comments
			if (assistItem.shouldShowHeader()) {
				mShowingData.add(new PostShowItem(assistItem, PostShowItem.PostItemType.PostItemTypeCommentsHeader));
			}
			
			// One row per shown comment, in the order of mShowingComments, so after trimming these
			// are the last five.
			for (int j = 0; j < assistItem.mShowingComments.size(); j ++) {
				mShowingData.add(PostShowItem.createCommentsPostShowItem(assistItem, assistItem.mShowingComments.get(j)));
			}
			
			//post footer
			mShowingData.add(new PostShowItem(assistItem, PostShowItem.PostItemType.PostItemTypeFooter));
		}
		
		return data;
	}
	
	/**
	 * Expanding is one-way: no method here sets the flag back to false. The reload then rebuilds
	 * the comment rows with every comment.
	 */
	public void expandingCommentsForPostEntity(final Long postId) {
		String postIdStr = String.valueOf(postId);
		PostAssistItem assistItem = mPostAssistData.get(postIdStr);
		
		if (assistItem != null) {
			assistItem.mExpandingComments = true;
			reloadPostCommentsForPostEntity(postId);
		}
	}
	
	public void deleteCommentForPostEntity(final Long postId, Long commentId) {
		final String postIdStr = String.valueOf(postId);
		final PostAssistItem assistItem = mPostAssistData.get(postIdStr);
		
		if (assistItem != null) {
			// Only the comments currently shown are searched, so a comment hidden by trimming is
			// not found and nothing is deleted.
			for (int i = 0; i < assistItem.mShowingComments.size(); i ++) {
				final CommentEntity commentEntity = assistItem.mShowingComments.get(i);
				if (commentEntity.getId() != null && commentEntity.getId().equals(commentId)) {
					// The delete runs asynchronously and the rows are rebuilt only in its
					// callback, after the comment is gone from storage, so updateComments no
					// longer returns it.
					commentEntity.deleteAsync(new Model.OnDeletedCallback() {
						
						@Override
						public void onDeleted() {
							reloadPostCommentsForPostEntity(postId);
						}
					});
					
					break;
				}
			}
		}
	}
	
	/**
	 * Re-reads the post's comments from storage, then replaces just its comments header and
	 * comment rows, leaving its other rows and other posts untouched.
	 */
	public void reloadPostCommentsForPostEntity(Long postId) {
		String postIdStr = String.valueOf(postId);
		PostAssistItem assistItem = mPostAssistData.get(postIdStr);
		
		if (assistItem != null) {
			//recalculate assistItem
			assistItem.updateComments();
			
			//index old comments
			List oldCommentRows = new ArrayList();
			PostShowItem postFooter = null;
			
			// The scan stops at this post's footer, because everything of the post comes before
			// it. If no footer is found, old rows are removed but none are added back.
			for (int i = 0; i < mShowingData.size(); i ++) {
				PostShowItem showItem = (PostShowItem) mShowingData.get(i);
				if (showItem.postAssistItem.mPostEntity.getId().equals(postId)) {
					if (showItem.type == PostShowItem.PostItemType.PostItemTypeCommentsHeader || showItem.type == PostShowItem.PostItemType.PostItemTypeComments) {
						oldCommentRows.add(showItem);
					}
					
					if (showItem.type == PostShowItem.PostItemType.PostItemTypeFooter) {
						postFooter = showItem;
						break;
					}
				}
			}
			
			// The old header and comment rows go first. The header, when still due, and the new
			// comment rows are then inserted just before the footer, so the order within the post
			// is kept.
			mShowingData.removeAll(oldCommentRows);
			
			//readd new comments before post footer
			if (postFooter != null) {
				List newCommentRows = new ArrayList();
				if (assistItem.shouldShowHeader()) {
					newCommentRows.add(new PostShowItem(assistItem, PostShowItem.PostItemType.PostItemTypeCommentsHeader));
				}
				//post comments 
				if (assistItem.mShowingComments.size() > 0) {
					for (int i = 0; i < assistItem.mShowingComments.size(); i ++) {
						newCommentRows.add(PostShowItem.createCommentsPostShowItem(assistItem, assistItem.mShowingComments.get(i)));
					}
				}
				
				// The footer's index is looked up after the removal, so it is its current position
				// and the new rows land right before it.
				mShowingData.addAll(mShowingData.indexOf(postFooter), newCommentRows);
			}
			
			this.notifyDataSetChanged();
		}
	}
	
	public void expandingLikesForPostEntity(Long postId) {
		String postIdStr = String.valueOf(postId);
		PostAssistItem assistItem = mPostAssistData.get(postIdStr);
		
		if (assistItem != null) {
			assistItem.mExpandingLikes = true;
			reloadPostLikesForPostEntity(postId);
		}
	}
	
	/**
	 * Re-reads the post's likes from storage and moves its single likes row: the old row is
	 * removed, and a new one is inserted when likes remain.
	 */
	public void reloadPostLikesForPostEntity(Long postId) {
		String postIdStr = String.valueOf(postId);
		PostAssistItem assistItem = mPostAssistData.get(postIdStr);
		
		if (assistItem != null) {
			//recalculate assistItem
			assistItem.updateLikes();
		
			//index old likes
			int oldLikePostLikeItemIndex = -1;
			int lastIndexForLastHeaderOrImages = -1;
			// The scan stops at the likes row. Rows of this post that are not likes advance
			// lastIndexForLastHeaderOrImages, which ends on the last header, image or mention row
			// before the likes.
			for (int i = 0; i < mShowingData.size(); i ++) {
				PostShowItem showItem = (PostShowItem) mShowingData.get(i);
				if (showItem.postAssistItem.mPostEntity.getId().equals(postId)) {
					if (showItem.type == PostShowItem.PostItemType.PostItemTypeLikes) {
						oldLikePostLikeItemIndex = i;
						break;
					}
					
					if (showItem.type == PostShowItem.PostItemType.PostItemTypeHeader 
							|| showItem.type == PostShowItem.PostItemType.PostItemTypeImage1 || showItem.type == PostShowItem.PostItemType.PostItemTypeImage2 || showItem.type == PostShowItem.PostItemType.PostItemTypeImage3
							|| showItem.type == PostShowItem.PostItemType.PostItemTypeAts) {
						lastIndexForLastHeaderOrImages = i;
					}
				}
			}
			
			if (oldLikePostLikeItemIndex >= 0) {
				// The removed row lies after lastIndexForLastHeaderOrImages, so that index is
				// still valid after the removal.
				mShowingData.remove(oldLikePostLikeItemIndex);
			}
			
			//readd new likes after LastHeaderOrImages
			int newLikeCount = LikeModel.getCount(postId);
			if (newLikeCount > 0) {
				int insertIndex = lastIndexForLastHeaderOrImages + 1;
				mShowingData.add(insertIndex, new PostShowItem(assistItem, PostShowItem.PostItemType.PostItemTypeLikes));
			}
			
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Drops the post's state and every row with its id, then redraws. The post stays in the base
	 * class's mData, unlike with remove.
	 */
	public void deletePost(Long postId) {
		String postIdStr = String.valueOf(postId);
		mPostAssistData.remove(postIdStr);
		
		List deletePostItemArray = new ArrayList();
		
		for (int i = 0; i < mShowingData.size(); i ++) {
			PostShowItem showItem = (PostShowItem) mShowingData.get(i);
			if (showItem.postAssistItem.mPostEntity.getId().equals(postId)) {
				deletePostItemArray.add(showItem);
			}
		}
		
		mShowingData.removeAll(deletePostItemArray);
		
		this.notifyDataSetChanged();
	}
}
