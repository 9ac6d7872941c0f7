/*
 * Maps rows of the PostEntity table, posts with text, author uid, type, like status and a set of
 * pictures whose urls, widths, heights and colors are each kept as one comma-joined string.
 * insertOrIgnoreEntityWithBean turns a PostBean into an entity when its id is not stored yet,
 * using the four join helpers for the picture columns, and returns it unsaved. The query builders
 * give time-descending views of all posts, one author's posts, or the home list, and getSender
 * resolves the author against UserEntity.
 */
package com.teltaria.app.model.dao;

import com.teltaria.app.bean.PictureBean;
import com.teltaria.app.bean.PostBean;

import java.util.List;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.QueryBuilder;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("PostEntity")
public class PostEntity extends Model{

    /**
     * Maps post kinds to the int stored in the type column: timeline 1, encounter 2.
     */
    public enum PostType {
        POST_TYPE_TIMELINE(1),POST_TYPE_ENCOUNTER(2);
        private int value;

        PostType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }


    @PrimaryKey
    @Column("id")
    private Long id;

    /**
     * Indexed because every query builder below sorts by time.
     */
    @Column("time")
    @Index
    private Long time;

    @Column("uid")
    private Long uid;

    @Column("text")
    private String text;

    @Column("imagepath")
    private String imagepath;

    @Column("imagewidth")
    private String imagewidth;

    @Column("imageheight")
    private String imageheight;

    @Column("imagecolor")
    private String imagecolor;

    @Column("type")
    private int type;

    @Column("lastupdatetime")
    private long lastupdatetime;

    /**
     * An Integer, so rows never given a value stay null and fall outside the ishome=1 filter of
     * homeQueryBuilder.
     */
    @Column("ishome")
    private Integer ishome;

    @Column("likeStatus")
    private Integer likeStatus;

    public PostEntity(){

    }

    public PostEntity(Long id){
        this.id = id;
    }




    public static QueryBuilder<PostEntity> homeQueryBuilder(){

        // Example: the builder carries type!=2 and ishome=1 on top of the time desc ordering, so
        // encounter posts and rows whose ishome is 0 or null are left out.
        return QueryBuilder.create(PostEntity.class).order("time desc")
                .where("type!=" + PostType.POST_TYPE_ENCOUNTER.getValue()).where("ishome=1");
    }

    public static QueryBuilder<PostEntity> queryBuilder(){

        return QueryBuilder.create(PostEntity.class).order("time desc");
    }

    public static QueryBuilder<PostEntity> queryBuilderByUid(long uid){

        // uid is a long, so the clause is a plain number such as uid=7.
        return QueryBuilder.create(PostEntity.class).order("time desc").where("uid="+uid);
    }


    public static PostEntity getRowByPostId(long id){

        String sqlString = "select * from PostEntity where id=?";
        // Null when no row has this id; the two helpers below use that to tell new posts from
        // stored ones.
        return Query.one(PostEntity.class, sqlString,id).get();
    }

    public static PostEntity createOrGetEntityById(long id){
        PostEntity entity = PostEntity.getRowByPostId(id);
        if(entity == null){
            // The new entity has no id or other field set and is not saved here, so the caller
            // fills it in before saving.
            entity = new PostEntity();
        }
        return entity;
    }

    public static PostEntity insertOrIgnoreEntityWithBean(PostBean bean){
        // A stored row is returned as it is and the bean is ignored, so newer bean values never
        // overwrite it; a null bean throws NullPointerException.
        PostEntity postEntity = PostEntity.getRowByPostId(bean.getId());
        if(postEntity == null){
            // lastupdatetime and ishome are not copied from the bean, so a new entity starts with
            // lastupdatetime 0 and ishome null.
            postEntity = new PostEntity();
            postEntity.setId(bean.getId());
            postEntity.setUid(bean.getUid());
            postEntity.setText(bean.getText());
            postEntity.setTime(bean.getCreate_time());
            postEntity.setType(bean.getType());
            postEntity.setLikeStatus(bean.getLike_status());

            // A post without pictures (no list, or an empty one) keeps all four image columns null.
            if(bean.getThumbnail_pics() != null && !bean.getThumbnail_pics().isEmpty()){
                postEntity.setImagepath(PostEntity.getImagePath(bean.getThumbnail_pics()));
                postEntity.setImagewidth(PostEntity.getImageWidth(bean.getThumbnail_pics()));
                postEntity.setImageheight(PostEntity.getImageHeight(bean.getThumbnail_pics()));
                postEntity.setImagecolor(PostEntity.getImageColor(bean.getThumbnail_pics()));
            }
        }
        return postEntity;
    }

    protected static String getImagePath(List<PictureBean> list){
        StringBuilder stringBuilder = new StringBuilder();

        for(PictureBean pictureBean : list){
            stringBuilder.append(pictureBean.getUrl()).append(",");
        }
        // Drops the trailing comma: urls a and b give "a,b," then "a,b". An empty list leaves
        // length 0, so substring(0, -1) throws StringIndexOutOfBoundsException, which is why the
        // caller checks for an empty list first.
        String images = stringBuilder.substring(0, stringBuilder.length() - 1);
        return images;
    }

    protected static String getImageColor(List<PictureBean> list){
        StringBuilder stringBuilder = new StringBuilder();

        for(PictureBean pictureBean : list){
            stringBuilder.append(pictureBean.getColor()).append(",");
        }
        // Same trim as getImagePath, so the colors line up by index with the urls.
        String images = stringBuilder.substring(0, stringBuilder.length() - 1);
        return images;
    }

    protected static String getImageWidth(List<PictureBean> list){
        StringBuilder stringBuilder = new StringBuilder();

        for(PictureBean pictureBean : list){
            stringBuilder.append(pictureBean.getWidth()).append(",");
        }
        // Example: widths 640 and 480 become "640,480," and then "640,480".
        String images = stringBuilder.substring(0, stringBuilder.length() - 1);
        return images;
    }

    protected static String getImageHeight(List<PictureBean> list){
        StringBuilder stringBuilder = new StringBuilder();

        for(PictureBean pictureBean : list){
            stringBuilder.append(pictureBean.getHeight()).append(",");
        }
        String images = stringBuilder.substring(0, stringBuilder.length() - 1);
        return images;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImagepath() {
        return imagepath;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public String getImagewidth() {
        return imagewidth;
    }

    public void setImagewidth(String imagewidth) {
        this.imagewidth = imagewidth;
    }

    public String getImageheight() {
        return imageheight;
    }

    public void setImageheight(String imageheight) {
        this.imageheight = imageheight;
    }

    public String getImagecolor() {
        return imagecolor;
    }

    public void setImagecolor(String imagecolor) {
        this.imagecolor = imagecolor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLastupdatetime() {
        return lastupdatetime;
    }

    public void setLastupdatetime(long lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
    }

    public Integer getIshome() {
        return ishome;
    }

    public void setIshome(Integer ishome) {
        this.ishome = ishome;
    }

    public Integer getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(Integer likeStatus) {
        this.likeStatus = likeStatus;
    }

    public UserEntity getSender(){
        // Never returns null: a missing author becomes an unsaved UserEntity carrying only this
        // post's uid.
        UserEntity user = Query.one(UserEntity.class, "select * from UserEntity where id=?",getUid()).get();
        if(user == null){
            user = new UserEntity();
            user.setId(getUid());
        }
        return user;
    }
}
