/*
 * Sets up the app's local SQLite database through Sprinkles. init opens the database file at
 * version 1 and runs one migration that creates a table for each of eighteen model classes.
 * dropAllTable runs a matching migration that drops those same tables and then recreates them
 * empty. Both methods keep the same class list, so a new model must be added to both: otherwise it
 * is missing after init, or it survives a reset with its old rows.
 */
package com.teltaria.app.model;

import android.content.Context;

import com.teltaria.app.MainApp;
import com.teltaria.app.model.dao.AtModel;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.CommentEntity;
import com.teltaria.app.model.dao.ContactFriendEntity;
import com.teltaria.app.model.dao.EncounterBlackListEntity;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.EncounterUserEntity;
import com.teltaria.app.model.dao.FriendSyncStatus;
import com.teltaria.app.model.dao.LikeModel;
import com.teltaria.app.model.dao.MapUserEntity;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.SyncHole;
import com.teltaria.app.model.dao.SyncStatus;
import com.teltaria.app.model.dao.UserBlackListEntity;
import com.teltaria.app.model.dao.UserEntity;

import se.emilsjolander.sprinkles.Migration;
import se.emilsjolander.sprinkles.Sprinkles;

public class DbHelper {

    public static void init(Context context) {
        createAllTable(context);
    }

    /**
     * Called both at startup and at the end of dropAllTable. Each call re-runs Sprinkles.init with
     * the same file name and version before executing the create migration.
     */
    private static void createAllTable(Context context) {
        Sprinkles sprinkles = Sprinkles.init(context, "mixin_140519_1.db", 1);
        // All tables go into one migration object, so a single execMigration call creates the
        // whole schema.
        Migration initialMigration = new Migration();
        initialMigration.createTable(ChatMessage.class);
        initialMigration.createTable(ChatSession.class);
        initialMigration.createTable(CommentEntity.class);
        initialMigration.createTable(ContactFriendEntity.class);
        initialMigration.createTable(EncounterBlackListEntity.class);
        initialMigration.createTable(EncounterEntity.class);
        initialMigration.createTable(EncounterUserEntity.class);
        initialMigration.createTable(AtModel.class);
        initialMigration.createTable(LikeModel.class);
        initialMigration.createTable(NoticeFriendEntity.class);
        initialMigration.createTable(NotifyModel.class);
        initialMigration.createTable(PostEntity.class);
        initialMigration.createTable(SyncHole.class);
        initialMigration.createTable(SyncStatus.class);
        initialMigration.createTable(UserBlackListEntity.class);
        initialMigration.createTable(UserEntity.class);
        initialMigration.createTable(FriendSyncStatus.class);
        initialMigration.createTable(MapUserEntity.class);
        sprinkles.execMigration(initialMigration);
    }


    /**
     * Wipes all local data by dropping every table listed in createAllTable, then recreates them
     * so the models work again right away. It uses the Sprinkles instance set up by init, so init
     * must have run first.
     */
    public static void dropAllTable() {
        Migration dropMigration = new Migration();
        dropMigration.dropTable(ChatMessage.class);
        dropMigration.dropTable(ChatSession.class);
        dropMigration.dropTable(CommentEntity.class);
        dropMigration.dropTable(ContactFriendEntity.class);
        dropMigration.dropTable(EncounterBlackListEntity.class);
        dropMigration.dropTable(EncounterEntity.class);
        dropMigration.dropTable(EncounterUserEntity.class);
        dropMigration.dropTable(AtModel.class);
        dropMigration.dropTable(LikeModel.class);
        dropMigration.dropTable(NoticeFriendEntity.class);
        dropMigration.dropTable(NotifyModel.class);
        dropMigration.dropTable(PostEntity.class);
        dropMigration.dropTable(SyncHole.class);
        dropMigration.dropTable(SyncStatus.class);
        dropMigration.dropTable(UserBlackListEntity.class);
        dropMigration.dropTable(UserEntity.class);
        dropMigration.dropTable(FriendSyncStatus.class);
        dropMigration.dropTable(MapUserEntity.class);
        Sprinkles.getInstance().execMigration(dropMigration);
        // Without this step the models would point at dropped tables, and queries or saves against
        // them would fail.
        createAllTable(MainApp.getAppContext());
    }

}
